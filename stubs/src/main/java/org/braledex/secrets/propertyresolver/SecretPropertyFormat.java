/*
 * Stand-in for the maker's framework type of the same name, which no registry serves: the
 * methods that GoogleKmsEncryptedPropertyFormat implements.
 */
package org.braledex.secrets.propertyresolver;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretBuilder;
import org.braledex.util.promise.Promise;

/**
 * Turns a property value into the secret it encodes.
 */
public interface SecretPropertyFormat {
    /**
     * Decodes a property value.
     *
     * @param propertyValue the value
     * @return a builder that holds the secret
     * @throws NoSuchSecretException if the value cannot be decoded
     */
    SecretBuilder decode(String propertyValue) throws NoSuchSecretException;

    /**
     * Decodes a property value.
     *
     * @param propertyValue the value
     * @return a promise of a builder that holds the secret, or of NoSuchSecretException
     */
    Promise<SecretBuilder, NoSuchSecretException> decodeToPromise(String propertyValue);
}
