/*
 * Stand-in for the maker's framework class of the same name, which no registry serves.
 */
package org.braledex.http.header;

/**
 * Thrown when a header's values are not well formed.
 */
public final class MalformedHeaderException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what is malformed
     */
    public MalformedHeaderException(final String message) {
        super(message);
    }
}
