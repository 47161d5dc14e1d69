/*
 * Stand-in for the maker's framework class of the same name, which no registry serves: the
 * setters that this project calls, build(), and the getters that the secrets read.
 */
package org.braledex.secrets;

import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.PublicKey;
import java.time.Clock;
import java.util.Set;

/**
 * Collects what a secret holds, then builds a secret of a purpose's type.
 */
public final class SecretBuilder {
    private String stableId;
    private Key secretKey;
    private PublicKey publicKey;
    private Set<String> allowedAlgorithms = Set.of();
    private byte[] rawData;

    /**
     * Sets the stable id.
     *
     * @param stableId the stable id
     * @return this builder
     */
    public SecretBuilder stableId(final String stableId) {
        this.stableId = stableId;
        return this;
    }

    /**
     * Sets the clock. The stand-in's secrets do not expire, so it is not kept.
     *
     * @param clock the clock
     * @return this builder
     */
    public SecretBuilder clock(final Clock clock) {
        return this;
    }

    /**
     * Sets the key.
     *
     * @param secretKey the key
     * @return this builder
     */
    public SecretBuilder secretKey(final Key secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    /**
     * Sets the public key.
     *
     * @param publicKey the public key, or null
     * @return this builder
     */
    public SecretBuilder publicKey(final PublicKey publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    /**
     * Sets the names of the algorithms the key may be used with.
     *
     * @param allowedAlgorithms the names, which are looked up as the set looks them up
     * @return this builder
     */
    public SecretBuilder allowedAlgorithms(final Set<String> allowedAlgorithms) {
        this.allowedAlgorithms = allowedAlgorithms;
        return this;
    }

    /**
     * Sets the raw data.
     *
     * @param rawData the raw data
     * @return this builder
     */
    public SecretBuilder rawData(final byte[] rawData) {
        this.rawData = rawData;
        return this;
    }

    /**
     * Builds a secret of the purpose's type, through that type's constructor that takes a builder.
     *
     * @param <T> the type of secret
     * @param purpose the purpose
     * @return the secret
     */
    public <T> T build(final Purpose<T> purpose) {
        try {
            return purpose.getSecretType().getConstructor(SecretBuilder.class).newInstance(this);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build a " + purpose.getSecretType(), e);
        }
    }

    /**
     * Returns the stable id.
     *
     * @return the stable id
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * Returns the key.
     *
     * @return the key
     */
    public Key getSecretKey() {
        return secretKey;
    }

    /**
     * Returns the public key.
     *
     * @return the public key, or null
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the names of the algorithms the key may be used with.
     *
     * @return the names
     */
    public Set<String> getAllowedAlgorithms() {
        return allowedAlgorithms;
    }

    /**
     * Returns the raw data.
     *
     * @return the raw data
     */
    public byte[] getRawData() {
        return rawData;
    }
}
