/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project calls.
 */
package org.braledex.http.header;

import org.braledex.http.protocol.Header;

/**
 * The Content-Length header.
 */
public final class ContentLengthHeader extends Header {
    /** The name of the header. */
    public static final String NAME = "Content-Length";

    /**
     * Creates the header with no values.
     */
    public ContentLengthHeader() {
        super(NAME);
    }

    /**
     * Returns the length in bytes.
     *
     * @return the length
     */
    public long getLength() {
        return Long.parseLong(getValues().get(0));
    }

    @Override
    protected void checkValues() throws MalformedHeaderException {
        try {
            getLength();
        } catch (NumberFormatException e) {
            throw new MalformedHeaderException("Content-Length is not a number: " + getValues());
        }
    }
}
