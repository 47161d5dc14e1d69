/*
 * Stand-in for the maker's framework class of the same name, which no registry serves.
 */
package org.braledex.http.header;

import org.braledex.http.protocol.Header;

/**
 * The Content-Encoding header.
 */
public final class ContentEncodingHeader extends Header {
    /** The name of the header. */
    public static final String NAME = "Content-Encoding";

    /**
     * Creates the header with no values.
     */
    public ContentEncodingHeader() {
        super(NAME);
    }
}
