/*
 * Stand-in for the maker's framework class of the same name, which no registry serves.
 */
package org.braledex.secrets.keys;

import org.braledex.secrets.SecretBuilder;

/**
 * A key that may only decrypt data.
 */
public class DataDecryptionKey extends CryptoKey {
    /**
     * Creates a key from what the builder holds.
     *
     * @param builder the builder
     */
    public DataDecryptionKey(final SecretBuilder builder) {
        super(builder);
    }
}
