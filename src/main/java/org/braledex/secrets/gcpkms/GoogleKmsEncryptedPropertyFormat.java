package org.braledex.secrets.gcpkms;

import com.google.api.gax.rpc.ApiException;

import java.util.Optional;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.propertyresolver.SecretPropertyFormat;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * {@link SecretPropertyFormat} implementation for cyphertext encrypted with a key in Google KMS.
 */
public class GoogleKmsEncryptedPropertyFormat  implements SecretPropertyFormat
{

    private final GoogleKmsSecretStore secretStore;
    private final Purpose<DataDecryptionKey> purpose;

    /**
     * Creates a {@link GoogleKmsEncryptedPropertyFormat} which decodes Base64-encoded cyphertext values into
     * {@link SecretBuilder} instances.
     *
     * @param secretStore the store to use, must not be {@code null}
     * @param purpose     to be used for resolving appropriate {@link DataDecryptionKey}
     *                    instances against the store; must not be {@code null}
     */
    public GoogleKmsEncryptedPropertyFormat(GoogleKmsSecretStore secretStore, Purpose<DataDecryptionKey> purpose) {
        this.secretStore = secretStore;
        this.purpose = purpose;
    }

    @Override
    public SecretBuilder decode(final String propertyValue) throws NoSuchSecretException {
        try {
            // Blocks until decoding completes. Interruption is wrapped in a RuntimeException
            // because the signature only allows NoSuchSecretException.
            return decodeToPromise(propertyValue).getOrThrow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting for decoded property value", e);
        }
    }

    @Override
    public Promise<SecretBuilder, NoSuchSecretException> decodeToPromise(final String propertyValue) {
        // Keys are tried in the order the store returns them. The result of the first key that
        // decrypts is returned.
        return secretStore
                .getValid(purpose)
                .then(decryptionKeys -> {
                    // The cast lets the stream's iterator drive a for-each loop, so the stream is
                    // consumed once.
                    for (DataDecryptionKey decryptionKey : (Iterable<DataDecryptionKey>) decryptionKeys::iterator) {
                        Optional<SecretBuilder> decryptResult = tryDecrypt(decryptionKey, propertyValue);

                        if (decryptResult.isPresent()) {
                            return decryptResult.get();
                        }
                    }

                    // Reached when the store returns no valid key that decrypts the value.
                    throw new NoSuchSecretException(purpose);
                }, NeverThrowsException.neverThrown());
    }

    /**
     * Attempts to decrypt the given property value with the given key. Throws if the key provided is not a
     * Google KMS key.
     *
     * @param decryptionKey the decryption key
     * @param propertyValue the property value
     * @return the resulting builder, or empty if KMS refuses to decrypt with this key
     */
    private Optional<SecretBuilder> tryDecrypt(final DataDecryptionKey decryptionKey, final String propertyValue) {
        // A KMS refusal gives an empty result, so the next key is tried. A Base64 failure
        // propagates.
        return decryptionKey.reveal(key -> {
            if (!(key instanceof GoogleKmsKey)) {
                // A key from another backend ends the whole decode with an exception.
                throw new RuntimeException("The decryption key is not for Google KMS!");
            }
            GoogleKmsKey kmsKey = (GoogleKmsKey) key;
            try {
                byte[] rawData = kmsKey.decrypt(Base64.decode(propertyValue));
                return Optional.of(new SecretBuilder().rawData(rawData));
            } catch (ApiException e) {
                return Optional.empty();
            }
        });
    }
}
