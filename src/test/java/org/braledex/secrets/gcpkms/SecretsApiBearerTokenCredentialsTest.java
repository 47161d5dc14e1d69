/*
 * Tests SecretsApiBearerTokenCredentials, which supplies the KMS bearer token from a secret. One
 * test counts the calls of a URI-keyed lookup across store requests and a refresh. The other gives
 * a lookup that throws NoSuchSecretException. It checks that this sends no metadata and that the
 * store's call then fails.
 */
package org.braledex.secrets.gcpkms;

import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.kms.StandInKms;

class SecretsApiBearerTokenCredentialsTest {
    private static final Purpose<CryptoKey> PURPOSE = new Purpose<>("purpose", CryptoKey.class);

    private StandInKms kms;

    @BeforeEach
    void setUp() throws Exception {
        kms = new StandInKms(StandInStores.TOKEN);
        kms.createKey(StandInStores.KEY_RING.toString(), "key", GOOGLE_SYMMETRIC_ENCRYPTION);
    }

    @AfterEach
    void tearDown() {
        kms.close();
    }

    @Test
    void tokenIsLookedUpOncePerUriUntilRefresh() throws Exception {
        final AtomicInteger lookups = new AtomicInteger();
        // This constructor takes a function from request URI to secret supplier, and the count
        // shows it runs once across two calls and again after refresh.
        final SecretsApiBearerTokenCredentials credentials = new SecretsApiBearerTokenCredentials(uri -> {
            lookups.incrementAndGet();
            return () -> StandInStores.secret(StandInStores.TOKEN);
        });
        final GoogleKmsSecretStore store = store(credentials);
        store.getActive(PURPOSE).getOrThrow();
        store.getActive(PURPOSE).getOrThrow();
        assertEquals(1, lookups.get());
        credentials.refresh();
        store.getActive(PURPOSE).getOrThrow();
        assertEquals(2, lookups.get());
        store.shutdown();
    }

    @Test
    void missingTokenSendsNoHeaderAndKmsRefuses() throws Exception {
        final SecretsApiBearerTokenCredentials credentials = new SecretsApiBearerTokenCredentials(() -> {
            throw new NoSuchSecretException(PURPOSE);
        });
        // No token gives an empty metadata map, so no Authorization header is sent.
        assertEquals(Map.of(), credentials.getRequestMetadata(URI.create("https://kms.example")));
        final GoogleKmsSecretStore store = store(credentials);
        // The call made without a token surfaces as NoSuchSecretException from getActive.
        assertThrows(NoSuchSecretException.class, () -> store.getActive(PURPOSE).getOrThrow());
        store.shutdown();
    }

    private GoogleKmsSecretStore store(final SecretsApiBearerTokenCredentials credentials)
            throws Exception {
        return StandInStores.store(StandInStores.client(kms, credentials), Map.of(PURPOSE, "key"));
    }
}
