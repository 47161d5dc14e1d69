/*
 * Stand-in for the maker's framework class of the same name, which no registry serves.
 */
package org.braledex.http.header;

import org.braledex.http.protocol.Header;

/**
 * The Content-Type header.
 */
public final class ContentTypeHeader extends Header {
    /** The name of the header. */
    public static final String NAME = "Content-Type";

    /**
     * Creates the header with no values.
     */
    public ContentTypeHeader() {
        super(NAME);
    }
}
