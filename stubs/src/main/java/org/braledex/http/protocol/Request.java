/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project and its Handlers use.
 */
package org.braledex.http.protocol;

import java.net.URI;

/**
 * An HTTP request.
 */
public final class Request extends MessageImpl {
    private String method;
    private URI uri;

    /**
     * Returns the method.
     *
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Sets the method.
     *
     * @param method the method
     */
    public void setMethod(final String method) {
        this.method = method;
    }

    /**
     * Returns the URI.
     *
     * @return the URI
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Sets the URI.
     *
     * @param uri the URI
     */
    public void setUri(final URI uri) {
        this.uri = uri;
    }
}
