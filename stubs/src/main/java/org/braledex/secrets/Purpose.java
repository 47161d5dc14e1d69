/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project calls, and a constructor.
 */
package org.braledex.secrets;

/**
 * What a secret is used for: a label and the type of secret it needs.
 *
 * @param <T> the type of secret
 */
public final class Purpose<T> {
    private final String label;
    private final Class<T> secretType;

    /**
     * Creates a purpose.
     *
     * @param label the label
     * @param secretType the type of secret
     */
    public Purpose(final String label, final Class<T> secretType) {
        this.label = label;
        this.secretType = secretType;
    }

    /**
     * Returns the type of secret.
     *
     * @return the type
     */
    public Class<T> getSecretType() {
        return secretType;
    }

    @Override
    public String toString() {
        return label;
    }
}
