/*
 * Stand-in for the maker's framework enum of the same name, which no registry serves.
 */
package org.braledex.secrets.keys;

import java.util.EnumSet;
import java.util.Set;

/**
 * What a key may be used for.
 */
public enum KeyUsage {
    /** Making signatures. */
    SIGN,
    /** Checking signatures. */
    VERIFY,
    /** Encrypting. */
    ENCRYPT,
    /** Decrypting. */
    DECRYPT;

    /**
     * Returns what keys of a type may be used for.
     *
     * @param keyType the type of key
     * @return the usages
     */
    public static Set<KeyUsage> forKeyType(final Class<? extends CryptoKey> keyType) {
        return DataDecryptionKey.class.isAssignableFrom(keyType)
                ? EnumSet.of(DECRYPT) : EnumSet.allOf(KeyUsage.class);
    }
}
