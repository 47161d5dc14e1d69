/*
 * Stand-in for the maker's framework type of the same name, which no registry serves.
 */
package org.braledex.secrets;

/**
 * A reference to a secret that is looked up when it is needed.
 *
 * @param <T> the type of the secret
 */
@FunctionalInterface
public interface SecretReference<T> {
    /**
     * Returns the secret.
     *
     * @return the secret
     * @throws NoSuchSecretException if there is none
     */
    T get() throws NoSuchSecretException;
}
