/*
 * Stand-in for the maker's framework class of the same name, which no registry serves.
 */
package org.braledex.secrets;

/**
 * Thrown when a store has no secret for a purpose.
 */
public final class NoSuchSecretException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception for a purpose.
     *
     * @param purpose the purpose
     */
    public NoSuchSecretException(final Purpose<?> purpose) {
        super("No secret for purpose " + purpose);
    }

    /**
     * Creates the exception for a purpose and a name.
     *
     * @param purpose the purpose
     * @param name the name of the secret
     */
    public NoSuchSecretException(final Purpose<?> purpose, final String name) {
        super("No secret named " + name + " for purpose " + purpose);
    }
}
