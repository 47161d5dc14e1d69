package org.braledex.secrets.gcpkms;

import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm;
import com.google.cloud.kms.v1.CryptoKeyVersionName;

import java.security.Key;

/**
 * {@link java.security.Key} which delegates to Google KMS.
 */
public abstract class GoogleKmsKey implements Key {
    private static final long serialVersionUID = 1L;

    /**
     * Always a key version name. Symmetric operations drop the version part.
     */
    private final CryptoKeyVersionName identifier;
    private final CryptoKeyVersionAlgorithm algorithm;
    private final GoogleKms kmsClient;

    /**
     * Details describing a key.
     *
     * @param identifier
     *            the Google KMS key version name
     * @param algorithm
     *            the algorithm
     * @param kmsClient
     *            a Google KMS client
     */
    GoogleKmsKey(CryptoKeyVersionName identifier, CryptoKeyVersionAlgorithm algorithm, GoogleKms kmsClient) {
        this.identifier = identifier;
        this.algorithm = algorithm;
        this.kmsClient = kmsClient;
    }

    CryptoKeyVersionName getIdentifier() {
        return identifier;
    }

    GoogleKms getKmsClient() {
        return kmsClient;
    }

    @Override
    public String getFormat() {
        // No encoding format: GCP KMS never exposes the raw key.
        return null;
    }

    /**
     * Decrypts the supplied ciphertext.
     *
     * @param ciphertext
     *            the ciphertext to be decrypted
     * @return the plaintext
     * @throws UnsupportedOperationException
     *             if the backing key cannot be used to decrypt things
     */
    public byte[] decrypt(byte[] ciphertext) {
        // Keys with any other algorithm, including signing keys, are rejected before any call to
        // KMS.
        switch (algorithm) {
        case GOOGLE_SYMMETRIC_ENCRYPTION:
        case RSA_DECRYPT_OAEP_2048_SHA256:
        case RSA_DECRYPT_OAEP_3072_SHA256:
        case RSA_DECRYPT_OAEP_4096_SHA256:
        case RSA_DECRYPT_OAEP_4096_SHA512:
            return decrypt0(ciphertext);
        default:
            throw new UnsupportedOperationException("Key is not intended for decryption");
        }
    }

    /**
     * Performs an actual call to Google KMS to decrypt.
     *
     * @param ciphertext
     *            the ciphertext to decrypt
     * @return the plaintext
     */
    abstract byte[] decrypt0(byte[] ciphertext);

    @Override
    public byte[] getEncoded() {
        // GCP KMS never exposes the raw key.
        throw new UnsupportedOperationException("Key bytes are not available for Google KMS keys");
    }

    /**
     * Returns the algorithm name up to the first underscore. For example,
     * RSA_DECRYPT_OAEP_2048_SHA256 gives "RSA", EC_SIGN_P256_SHA256 gives "EC", and
     * GOOGLE_SYMMETRIC_ENCRYPTION gives "GOOGLE".
     */
    @Override
    public String getAlgorithm() {
        // UNRECOGNIZED contains no underscore, so indexOf would return -1 and substring(0, -1)
        // would throw.
        if (algorithm == CryptoKeyVersionAlgorithm.UNRECOGNIZED) {
            return "unknown";
        } else {
            String name = algorithm.name();
            int index = name.indexOf('_');
            return name.substring(0, index);
        }
    }
}
