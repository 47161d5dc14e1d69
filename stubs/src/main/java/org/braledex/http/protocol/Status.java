/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project and its Handlers use.
 */
package org.braledex.http.protocol;

/**
 * An HTTP status: a code and a reason phrase.
 */
public final class Status {
    private final int code;
    private final String reasonPhrase;

    /**
     * Creates a status.
     *
     * @param code the code
     * @param reasonPhrase the reason phrase
     */
    public Status(final int code, final String reasonPhrase) {
        this.code = code;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Returns the code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the reason phrase.
     *
     * @return the reason phrase
     */
    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
