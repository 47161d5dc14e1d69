/*
 * Tests how GoogleKmsSecretStore turns KMS key versions into CryptoKey objects. It covers which
 * version getActive picks, how getNamed reads a stable id of the form key/version, and what
 * getValid lists. It also covers what public key and algorithms a key reports, and how encrypt and
 * decrypt reach KMS. Setup creates a symmetric key, an EC signing key and an RSA-OAEP decryption
 * key, and maps purposes to them, two of them on one key and one on a key name that was never
 * created. The tests change versions, primary and state in StandInKms between store calls, and
 * expect each call to reflect the change.
 */
package org.braledex.secrets.gcpkms;

import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256;
import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION;
import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_DECRYPT_OAEP_2048_SHA256;
import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionState.DISABLED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.kms.v1.KeyManagementServiceClient;

import java.security.spec.MGF1ParameterSpec;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.kms.StandInKms;

class GoogleKmsSecretStoreTest {
    private static final Purpose<CryptoKey> SYMMETRIC = new Purpose<>("symmetric", CryptoKey.class);
    private static final Purpose<CryptoKey> SIGNING = new Purpose<>("signing", CryptoKey.class);
    private static final Purpose<DataDecryptionKey> DECRYPTION =
            new Purpose<>("decryption", DataDecryptionKey.class);
    private static final Purpose<CryptoKey> ENCRYPTION = new Purpose<>("encryption", CryptoKey.class);
    private static final Purpose<CryptoKey> UNMAPPED = new Purpose<>("unmapped", CryptoKey.class);
    private static final Purpose<CryptoKey> MISSING = new Purpose<>("missing", CryptoKey.class);

    private StandInKms kms;
    private String symmetricKey;
    private String signingKey;
    private String decryptionKey;
    private GoogleKmsSecretStore store;

    @BeforeEach
    void setUp() throws Exception {
        kms = new StandInKms(StandInStores.TOKEN);
        symmetricKey = kms.createKey(StandInStores.KEY_RING.toString(), "sym", GOOGLE_SYMMETRIC_ENCRYPTION);
        signingKey = kms.createKey(StandInStores.KEY_RING.toString(), "sig", EC_SIGN_P256_SHA256);
        decryptionKey = kms.createKey(StandInStores.KEY_RING.toString(), "dec", RSA_DECRYPT_OAEP_2048_SHA256);
        // ENCRYPTION and DECRYPTION share the dec key, and MISSING maps to a key name never
        // created, while UNMAPPED is not in the map at all.
        store = StandInStores.store(kms, Map.of(SYMMETRIC, "sym", SIGNING, "sig", DECRYPTION, "dec",
                ENCRYPTION, "dec", MISSING, "none"));
    }

    @AfterEach
    void tearDown() {
        store.shutdown();
        kms.close();
    }

    @Test
    void getActivePrefersAnEnabledPrimaryThenTheFirstEnabledVersion() throws Exception {
        // A second version is added but the primary stays on version 1, so sym/1 is still active.
        kms.addVersion(symmetricKey);
        assertEquals("sym/1", store.getActive(SYMMETRIC).getOrThrow().getStableId());
        kms.setPrimary(symmetricKey, 2);
        assertEquals("sym/2", store.getActive(SYMMETRIC).getOrThrow().getStableId());
        // With the primary disabled, the store falls back to the first enabled version instead of
        // failing.
        kms.setState(symmetricKey, 2, DISABLED);
        assertEquals("sym/1", store.getActive(SYMMETRIC).getOrThrow().getStableId());

        // Here the enabled-version rule decides: with sig/1 disabled, sig/2 is the first enabled
        // version, and with both disabled none is left.
        kms.addVersion(signingKey);
        kms.setState(signingKey, 1, DISABLED);
        assertEquals("sig/2", store.getActive(SIGNING).getOrThrow().getStableId());
        kms.setState(signingKey, 2, DISABLED);
        assertThrows(NoSuchSecretException.class, () -> store.getActive(SIGNING).getOrThrow());
        // An unmapped purpose also gives NoSuchSecretException.
        assertThrows(NoSuchSecretException.class, () -> store.getActive(UNMAPPED).getOrThrow());
    }

    @Test
    void getNamedFindsAVersionByStableId() throws Exception {
        kms.addVersion(signingKey);
        assertEquals("sig/2", store.getNamed(SIGNING, "sig/2").getOrThrow().getStableId());
        kms.setState(signingKey, 2, DISABLED);
        // The names lack a version, have an empty version, have an extra part, name an absent
        // version, have a non-numeric version, or name the disabled sig/2, and each must give
        // NoSuchSecretException.
        for (String name : new String[] {"sig", "sig/", "sig/2/3", "sig/9", "sig/x", "sig/2"}) {
            assertThrows(NoSuchSecretException.class, () -> store.getNamed(SIGNING, name).getOrThrow(),
                    name);
        }
    }

    @Test
    void getValidGivesOneKeyPerEnabledVersion() throws Exception {
        kms.addVersion(signingKey);
        kms.addVersion(signingKey);
        kms.setState(signingKey, 2, DISABLED);
        // The disabled sig/2 is skipped and the rest come in version order, joined with spaces.
        assertEquals("sig/1 sig/3", store.getValid(SIGNING).getOrThrow()
                .map(CryptoKey::getStableId).collect(Collectors.joining(" ")));
        // An unmapped purpose and a mapping to an absent key both give an empty stream rather than
        // an error, unlike getActive.
        assertEquals(0, store.getValid(UNMAPPED).getOrThrow().count());
        assertEquals(0, store.getValid(MISSING).getOrThrow().count());
    }

    @Test
    void publicKeyAndAlgorithmsFollowThePurposeAndTheKmsAlgorithm() throws Exception {
        final CryptoKey signing = store.getActive(SIGNING).getOrThrow();
        // The public key must equal the one KMS reports for sig/1.
        assertEquals(kms.publicKey(signingKey, 1), signing.getPublicKey().orElseThrow());
        // For EC P-256 with SHA-256, the lowercase JWA name and the lowercase JCA name are both
        // accepted, and the RSA name is refused.
        assertTrue(signing.isAlgorithmAllowed("es256"));
        assertTrue(signing.isAlgorithmAllowed("sha256withecdsa"));
        assertFalse(signing.isAlgorithmAllowed("RS256"));

        final DataDecryptionKey decryption = store.getActive(DECRYPTION).getOrThrow();
        // The public key follows the purpose: the dec key gives none here through DECRYPTION, yet
        // gives one through ENCRYPTION below.
        assertTrue(decryption.getPublicKey().isEmpty());
        assertTrue(decryption.isAlgorithmAllowed("rsa-oaep-256"));
    }

    @Test
    void keysEncryptAndDecryptThroughKms() throws Exception {
        final byte[] plaintext = "secret".getBytes(UTF_8);
        // The symmetric key's encrypt and decrypt both go to KMS, and the round trip must return
        // the plaintext.
        final GoogleKmsSecretKey secretKey = store.getActive(SYMMETRIC).getOrThrow()
                .reveal(key -> (GoogleKmsSecretKey) key);
        assertArrayEquals(plaintext, secretKey.decrypt(secretKey.encrypt(plaintext)));

        kms.addVersion(decryptionKey);
        // The named lookup of the new dec/2 through ENCRYPTION, a CryptoKey purpose, exposes its
        // public key.
        final CryptoKey rsa = store.getNamed(ENCRYPTION, "dec/2").getOrThrow();
        final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublicKey().orElseThrow(), new OAEPParameterSpec(
                "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        final byte[] ciphertext = cipher.doFinal(plaintext);
        // Ciphertext made locally for dec/2 is decrypted through KMS by the same key object.
        assertArrayEquals(plaintext, rsa.reveal(key -> ((GoogleKmsKey) key).decrypt(ciphertext)));

        // A signing key refuses decrypt with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> store.getActive(SIGNING).getOrThrow()
                .reveal(key -> ((GoogleKmsKey) key).decrypt(ciphertext)));
    }

    @Test
    void builderMakesTheClientAndRefusesMissingSettings() throws Exception {
        // This test makes no KMS call, so the credentials never need a token.
        final KeyManagementServiceClient client =
                StandInStores.client(kms, new SecretsApiBearerTokenCredentials(() -> null));
        StandInStores.store(client, Map.of()).shutdown();
        // Shutting the store down also shuts down the client passed to it through GoogleKms.
        assertTrue(client.isShutdown());

        // Without kmsClient, the store is built from the key ring parts and credentials alone, and
        // build and shutdown succeed without a KMS call.
        GoogleKmsSecretStore.builder().clock(Clock.systemUTC()).keyRing("p", "l", "r")
                .cryptoKeyMapping(Map.of())
                .credentials(new SecretsApiBearerTokenCredentials(() -> null))
                .build().shutdown();

        // Leaving out the clock, keyRing or cryptoKeyMapping makes build throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> GoogleKmsSecretStore.builder()
                .keyRing(StandInStores.KEY_RING).cryptoKeyMapping(Map.of()).build());
        assertThrows(NullPointerException.class, () -> GoogleKmsSecretStore.builder()
                .clock(Clock.systemUTC()).cryptoKeyMapping(Map.of()).build());
        assertThrows(NullPointerException.class, () -> GoogleKmsSecretStore.builder()
                .clock(Clock.systemUTC()).keyRing(StandInStores.KEY_RING).build());
        // A negative cache duration is refused at the setter, before build.
        assertThrows(IllegalArgumentException.class, () -> GoogleKmsSecretStore.builder()
                .publicKeyCacheDuration(Duration.ofSeconds(-1)));
    }
}
