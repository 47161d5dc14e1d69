/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: only the
 * members that this project and its callers use, and a constructor.
 */
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.PublicKey;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.braledex.secrets.SecretBuilder;

/**
 * A secret that holds a cryptographic key.
 */
public class CryptoKey {
    private final String stableId;
    private final Key key;
    private final PublicKey publicKey;
    private final Set<String> allowedAlgorithms;

    /**
     * Creates a key from what the builder holds.
     *
     * @param builder the builder
     */
    public CryptoKey(final SecretBuilder builder) {
        this.stableId = builder.getStableId();
        this.key = builder.getSecretKey();
        this.publicKey = builder.getPublicKey();
        this.allowedAlgorithms = builder.getAllowedAlgorithms();
    }

    /**
     * Hands the key to a function.
     *
     * @param <R> the type of the result
     * @param function the function
     * @return what the function returns
     */
    public <R> R reveal(final Function<Key, R> function) {
        return function.apply(key);
    }

    /**
     * Returns the public key.
     *
     * @return the public key, if there is one
     */
    public Optional<PublicKey> getPublicKey() {
        return Optional.ofNullable(publicKey);
    }

    /**
     * Returns the stable id, the name by which a store finds this key again.
     *
     * @return the stable id
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * Tells whether the key may be used with an algorithm.
     *
     * @param algorithm the name of the algorithm, looked up as the store's set looks it up
     * @return true if it may
     */
    public boolean isAlgorithmAllowed(final String algorithm) {
        return allowedAlgorithms.contains(algorithm);
    }
}
