/*
 * Symmetric key for which KMS encrypt and decrypt calls both address the crypto key as a whole and
 * not a single version. The identifier's version segment is dropped, and the project, location,
 * key ring and key are rebuilt into a CryptoKeyName for each call.
 */
package org.braledex.secrets.gcpkms;

import com.google.cloud.kms.v1.CryptoKeyName;
import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm;
import com.google.cloud.kms.v1.CryptoKeyVersionName;

import javax.crypto.SecretKey;

/**
 * A subclass of {@link SecretKey} using Google KMS for its private material.
 */
public class GoogleKmsSecretKey extends GoogleKmsKey implements SecretKey {
    private static final long serialVersionUID = 1L;

    GoogleKmsSecretKey(CryptoKeyVersionName identifier, CryptoKeyVersionAlgorithm algorithm,
            GoogleKms kmsClient) {
        super(identifier, algorithm, kmsClient);
    }

    @Override
    byte[] decrypt0(byte[] ciphertext) {
        CryptoKeyVersionName versionName = getIdentifier();
        // The version is dropped, so ".../cryptoKeys/k/cryptoKeyVersions/3" becomes
        // ".../cryptoKeys/k".
        CryptoKeyName keyName = CryptoKeyName.of(versionName.getProject(), 
                versionName.getLocation(),
                versionName.getKeyRing(),
                versionName.getCryptoKey());
        return getKmsClient().decryptSymmetric(keyName, ciphertext);
    }

    /**
     * Encrypts the supplied plaintext.
     *
     * @param plaintext
     *            the plaintext to be encrypted
     * @return the ciphertext
     */
    public byte[] encrypt(byte[] plaintext) {
        // Unlike decrypt, no algorithm check runs here; the call goes straight to KMS.
        CryptoKeyVersionName versionName = getIdentifier();
        CryptoKeyName keyName = CryptoKeyName.of(versionName.getProject(), 
                versionName.getLocation(),
                versionName.getKeyRing(),
                versionName.getCryptoKey());
        // Encrypts against the key name, so the version KMS uses is not the one held in the
        // identifier.
        return getKmsClient().encryptSymmetric(keyName, plaintext);
    }
}
