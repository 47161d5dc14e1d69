package org.braledex.secrets.gcpkms;

import com.google.cloud.kms.v1.CryptoKey;
import com.google.cloud.kms.v1.CryptoKeyName;
import com.google.cloud.kms.v1.CryptoKeyPathName;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.CryptoKeyVersionName;
import com.google.cloud.kms.v1.Digest;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.cloud.kms.v1.ListCryptoKeyVersionsRequest;
import com.google.cloud.kms.v1.PublicKey;
import com.google.protobuf.ByteString;

/**
 * Simplified interface to the Google KMS APIs.
 */
class GoogleKms {
    /**
     * Every method below calls this client directly. Exceptions from the client propagate
     * unchanged.
     */
    private final KeyManagementServiceClient kmsClient;

    /**
     * Simple constructor, wrapping an instance of {@link KeyManagementServiceClient}.
     *
     * @param kmsClient
     *         the client in use
     */
    GoogleKms(KeyManagementServiceClient kmsClient) {
        this.kmsClient = kmsClient;
    }

    /**
     * Wraps {@link KeyManagementServiceClient#asymmetricSign}.
     *
     * @param keyVersionName
     *         identifies the key
     * @param digest
     *         the digest to use
     * @return the signature
     */
    byte[] asymmetricSign(CryptoKeyVersionName keyVersionName, Digest digest) {
        // The digest type must match the key version's algorithm. The signature bytes are copied
        // into a new array.
        return kmsClient.asymmetricSign(keyVersionName, digest).getSignature().toByteArray();
    }

    /**
     * Wraps {@link KeyManagementServiceClient#getPublicKey}.
     *
     * @param keyVersionName
     *         identifies the key
     * @return the public key
     */
    PublicKey getPublicKey(CryptoKeyVersionName keyVersionName) {
        return kmsClient.getPublicKey(keyVersionName);
    }

    /**
     * Wraps {@link KeyManagementServiceClient#getCryptoKeyVersion}.
     *
     * @param versionName
     *         identifies the key version
     * @return details of the key version
     */
    CryptoKeyVersion getCryptoKeyVersion(CryptoKeyVersionName versionName) {
        return kmsClient.getCryptoKeyVersion(versionName);
    }

    /**
     * Wraps {@link KeyManagementServiceClient#listCryptoKeyVersions}.
     *
     * @param request
     *         the request
     * @return response with pagination results
     */
    KeyManagementServiceClient.ListCryptoKeyVersionsPagedResponse listCryptoKeyVersions(ListCryptoKeyVersionsRequest request) {
        // The paged response fetches further pages from KMS as it is iterated, not all at once.
        return kmsClient.listCryptoKeyVersions(request);
    }

    /**
     * Wraps {@link KeyManagementServiceClient#getCryptoKey}.
     *
     * @param cryptoKeyName
     *         identifies the key in question
     * @return the key
     */
    CryptoKey getCryptoKey(CryptoKeyName cryptoKeyName) {
        return kmsClient.getCryptoKey(cryptoKeyName);
    }

    /**
     * Wraps {@link KeyManagementServiceClient#shutdown}.
     */
    void shutdown() {
        // The client cannot be used after this.
        kmsClient.shutdown();
    }

    /**
     * Wraps {@link KeyManagementServiceClient#encrypt}.
     *
     * @param cryptoKeyName
     *         the symmetric KMS key to use
     * @param plaintext
     *         what to encrypt
     * @return ciphertext
     */
    byte[] encryptSymmetric(CryptoKeyName cryptoKeyName, byte[] plaintext) {
        // Encryption uses the key path rather than a version. KMS encrypts with the key's primary
        // version.
        CryptoKeyPathName pathName = CryptoKeyPathName.of(cryptoKeyName.getProject(),
                cryptoKeyName.getLocation(),
                cryptoKeyName.getKeyRing(),
                cryptoKeyName.getCryptoKey());
        // ByteString.copyFrom copies the input, so later changes to the caller's array have no
        // effect on the request.
        return kmsClient.encrypt(pathName, ByteString.copyFrom(plaintext))
                .getCiphertext()
                .toByteArray();
    }

    /**
     * Wraps {@link KeyManagementServiceClient#decrypt}.
     *
     * @param cryptoKeyName
     *         the symmetric KMS key to use
     * @param ciphertext
     *         what to decrypt
     * @return plaintext
     */
    byte[] decryptSymmetric(CryptoKeyName cryptoKeyName, byte[] ciphertext) {
        // A key name without a version is enough, because the symmetric ciphertext records which
        // version produced it.
        return kmsClient.decrypt(cryptoKeyName, ByteString.copyFrom(ciphertext))
                .getPlaintext()
                .toByteArray();
    }

    /**
     * Wraps {@link KeyManagementServiceClient#asymmetricDecrypt}.
     *
     * @param cryptoKeyVersionName
     *         the asymmetric KMS key to use
     * @param ciphertext
     *         what to decrypt
     * @return plaintext
     */
    byte[] decryptAsymmetric(CryptoKeyVersionName cryptoKeyVersionName, byte[] ciphertext) {
        // Asymmetric decryption needs the exact key version whose public key was used to encrypt.
        return kmsClient.asymmetricDecrypt(cryptoKeyVersionName, ByteString.copyFrom(ciphertext))
                .getPlaintext()
                .toByteArray();
    }
}
