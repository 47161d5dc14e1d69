/*
 * Tests that GoogleKmsEncryptedPropertyFormat decodes Base64 ciphertext into a property secret,
 * using the keys of a decryption purpose. Each test gets a fresh StandInKms holding a symmetric
 * key and a two-version RSA-OAEP key. It also gets a store that maps both encrypt and decrypt
 * purposes onto those keys. Ciphertext is made either by the store's symmetric key or by local
 * RSA-OAEP with a version's public key, then passed through the decode helper.
 */
package org.braledex.secrets.gcpkms;

import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION;
import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_DECRYPT_OAEP_2048_SHA256;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.kms.StandInKms;

class GoogleKmsEncryptedPropertyFormatTest {
    private static final Purpose<CryptoKey> ENCRYPT_SYM = new Purpose<>("encrypt-sym", CryptoKey.class);
    private static final Purpose<CryptoKey> ENCRYPT_RSA = new Purpose<>("encrypt-rsa", CryptoKey.class);
    private static final Purpose<DataDecryptionKey> SYM = new Purpose<>("sym", DataDecryptionKey.class);
    private static final Purpose<DataDecryptionKey> RSA = new Purpose<>("rsa", DataDecryptionKey.class);
    private static final Purpose<DataDecryptionKey> UNMAPPED =
            new Purpose<>("unmapped", DataDecryptionKey.class);
    private static final Purpose<GenericSecret> PROPERTY = new Purpose<>("property", GenericSecret.class);

    private StandInKms kms;
    private GoogleKmsSecretStore store;

    @BeforeEach
    void setUp() throws Exception {
        kms = new StandInKms(StandInStores.TOKEN);
        kms.createKey(StandInStores.KEY_RING.toString(), "sym", GOOGLE_SYMMETRIC_ENCRYPTION);
        // addVersion gives the RSA key a second version, rsa/2, which the first test encrypts to
        // by name.
        kms.addVersion(kms.createKey(StandInStores.KEY_RING.toString(), "rsa",
                RSA_DECRYPT_OAEP_2048_SHA256));
        // UNMAPPED is absent from this map, which the second test relies on.
        store = StandInStores.store(kms,
                Map.of(ENCRYPT_SYM, "sym", ENCRYPT_RSA, "rsa", SYM, "sym", RSA, "rsa"));
    }

    @AfterEach
    void tearDown() {
        store.shutdown();
        kms.close();
    }

    @Test
    void decodesAValueThatAStoreKeyEncrypted() throws Exception {
        final byte[] symmetric = store.getActive(ENCRYPT_SYM).getOrThrow()
                .reveal(key -> ((GoogleKmsSecretKey) key).encrypt("symmetric".getBytes(UTF_8)));
        assertEquals("symmetric", decode(SYM, symmetric));

        // OAEP with SHA-256 for both the digest and MGF1 matches the SHA-256 OAEP scheme named by
        // the key's algorithm.
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, store.getNamed(ENCRYPT_RSA, "rsa/2").getOrThrow().getPublicKey()
                .orElseThrow(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                        PSource.PSpecified.DEFAULT));
        // Decoding under RSA succeeds for ciphertext made for version 2 while both versions are
        // enabled.
        assertEquals("version 2", decode(RSA, cipher.doFinal("version 2".getBytes(UTF_8))));
    }

    @Test
    void valueThatNoValidKeyDecryptsIsNoSuchSecret() {
        // Sixty-four zero bytes that no key decrypts. Each purpose, including one with no mapped
        // key, must end in NoSuchSecretException rather than another error.
        final byte[] garbage = new byte[64];
        assertThrows(NoSuchSecretException.class, () -> decode(UNMAPPED, garbage));
        assertThrows(NoSuchSecretException.class, () -> decode(SYM, garbage));
        assertThrows(NoSuchSecretException.class, () -> decode(RSA, garbage));
    }

    /**
     * Encodes the ciphertext to Base64, as a stored property value would be, decodes it with the
     * purpose's keys, builds the secret under PROPERTY and reads it as UTF-8 text.
     */
    private String decode(final Purpose<DataDecryptionKey> purpose, final byte[] ciphertext)
            throws NoSuchSecretException {
        return new GoogleKmsEncryptedPropertyFormat(store, purpose)
                .decode(Base64.getEncoder().encodeToString(ciphertext))
                .build(PROPERTY).revealAsUtf8(String::new);
    }
}
