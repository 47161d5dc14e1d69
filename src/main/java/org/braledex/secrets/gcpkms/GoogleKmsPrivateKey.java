/*
 * Private key whose decryption goes to the KMS asymmetric decrypt call, addressed by the full key
 * version name. GoogleKmsKey.decrypt checks the algorithm before it reaches decrypt0.
 */
package org.braledex.secrets.gcpkms;

import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm;
import com.google.cloud.kms.v1.CryptoKeyVersionName;

import java.security.PrivateKey;

/**
 * {@link PrivateKey} implementation delegating to GCP KMS.
 */
public class GoogleKmsPrivateKey extends GoogleKmsKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    GoogleKmsPrivateKey(CryptoKeyVersionName identifier, CryptoKeyVersionAlgorithm algorithm,
            GoogleKms kmsClient) {
        super(identifier, algorithm, kmsClient);
    }

    @Override
    byte[] decrypt0(byte[] ciphertext) {
        // Asymmetric decryption needs a specific version, so the identifier is passed unchanged.
        return getKmsClient().decryptAsymmetric(getIdentifier(), ciphertext);
    }
}
