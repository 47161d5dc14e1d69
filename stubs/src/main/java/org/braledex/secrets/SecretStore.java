/*
 * Stand-in for the maker's framework type of the same name, which no registry serves: the
 * methods that GoogleKmsSecretStore implements.
 */
package org.braledex.secrets;

import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A store of secrets, looked up by purpose.
 *
 * @param <T> the type of the secrets it stores
 */
public interface SecretStore<T> {
    /**
     * Returns the type of the secrets it stores.
     *
     * @return the type
     */
    Class<T> getStoredType();

    /**
     * Returns the secret to use now for the purpose.
     *
     * @param <S> the type of the secret
     * @param purpose the purpose
     * @return a promise of the secret, or of NoSuchSecretException
     */
    <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose);

    /**
     * Returns the secret with the given stable id.
     *
     * @param <S> the type of the secret
     * @param purpose the purpose
     * @param name the stable id
     * @return a promise of the secret, or of NoSuchSecretException
     */
    <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name);

    /**
     * Returns every secret that is valid for the purpose.
     *
     * @param <S> the type of the secrets
     * @param purpose the purpose
     * @return a promise of the secrets
     */
    <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose);

    /**
     * Drops anything the store has cached.
     */
    void refresh();
}
