/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project and its Handlers use.
 */
package org.braledex.http.protocol;

/**
 * An HTTP response.
 */
public final class Response extends MessageImpl {
    private final Status status;

    /**
     * Creates a response.
     *
     * @param status the status
     */
    public Response(final Status status) {
        this.status = status;
    }

    /**
     * Returns the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }
}
