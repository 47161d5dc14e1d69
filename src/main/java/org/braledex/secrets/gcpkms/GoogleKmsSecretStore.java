package org.braledex.secrets.gcpkms;

import com.google.api.client.util.PemReader;
import com.google.api.core.ApiClock;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.ApiException;
import com.google.api.pathtemplate.ValidationException;
import com.google.auth.Credentials;
import com.google.cloud.kms.v1.CryptoKeyName;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm;
import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionState;
import com.google.cloud.kms.v1.CryptoKeyVersionName;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.cloud.kms.v1.KeyManagementServiceSettings;
import com.google.cloud.kms.v1.KeyRingName;
import com.google.cloud.kms.v1.ListCryptoKeyVersionsRequest;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages secrets using the Google Cloud Platform Key Management Service.
 */
public final class GoogleKmsSecretStore implements SecretStore<CryptoKey> {
    private static final Logger logger = LoggerFactory.getLogger(GoogleKmsSecretStore.class);

    private final Clock clock;
    /**
     * Lookups go to KMS on every call. Only public keys are cached, in publicKeyCache, and they
     * expire on their own schedule.
     */
    private final GoogleKms kmsClient;
    private final KeyRingName keyRingName;
    private final Function<Purpose<? extends CryptoKey>, String> cryptoKeyMapping;
    /**
     * Keyed by the whole CryptoKeyVersion message. A public key that cannot be parsed is cached as
     * Optional.empty() and returned until the entry expires or is evicted.
     */
    private final LoadingCache<CryptoKeyVersion, Optional<PublicKey>> publicKeyCache;

    private GoogleKmsSecretStore(final Builder builder) {
        // The clock is checked before getKmsClient() runs, so the ApiClock created there never
        // reads a null clock.
        this.clock = Reject.checkNotNull(builder.clock, "clock");
        this.keyRingName = Reject.checkNotNull(builder.keyRingName, "keyRingName");
        this.cryptoKeyMapping = Reject.checkNotNull(builder.cryptoKeyMapping,
                "cryptoKeyMapping");
        // The IOException is wrapped so Builder.build() does not have to declare a checked
        // exception.
        try {
            this.kmsClient = builder.getKmsClient();
        } catch (IOException e) {
            throw new RuntimeException("Unable to create Google KMS client", e);
        }
        // A maximum size or duration of zero means entries are not kept, so every public key
        // lookup goes to KMS.
        this.publicKeyCache = CacheBuilder.newBuilder()
                .maximumSize(builder.publicKeyCacheMaxSize)
                .expireAfterWrite(builder.publicKeyCacheDuration)
                .build(new CacheLoader<>() {
                    @Override
                    public Optional<PublicKey> load(final @Nonnull CryptoKeyVersion key) {
                        // The cache cannot hold null values, so an absent public key is stored as
                        // Optional.empty().
                        return retrievePublicKey(key);
                    }
                });
    }

    /**
     * Construct a new {@code Builder}.
     *
     * @return a new {@code Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shut down the internal GCP KMS client.
     */
    public void shutdown() {
        kmsClient.shutdown();
    }

    @Override
    public Class<CryptoKey> getStoredType() {
        return CryptoKey.class;
    }

    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getActive(
            final Purpose<S> purpose) {

        final String cryptoKeyLabel = cryptoKeyMapping.apply(purpose);
        // A mapping that returns null, including a Map with no entry for the purpose, means this
        // store holds no key for the purpose.
        if (cryptoKeyLabel == null) {
            logger.debug("CryptoKeyMapping returned null for purpose {}", purpose);
            return Promises.newExceptionPromise(new NoSuchSecretException(purpose));
        }

        final CryptoKeyName cryptoKeyName = CryptoKeyName.of(keyRingName.getProject(),
                keyRingName.getLocation(), keyRingName.getKeyRing(), cryptoKeyLabel);

        logger.debug("Looking for active key for purpose {}: cryptoKeyName = {}",
                purpose, cryptoKeyName);

        try {
            // The primary version is preferred when it is ENABLED. A key with no primary reports a
            // version whose state is not ENABLED, so it takes the fallback branch.
            final CryptoKeyVersion primary = kmsClient.getCryptoKey(cryptoKeyName).getPrimary();
            if (primary != null && primary.getState() == CryptoKeyVersionState.ENABLED) {
                logger.debug("Found primary key version for purpose {}: {}", purpose, primary);
                return Promises.newResultPromise(buildKey(primary, purpose));
            } else {
                logger.debug("No primary key version configured for purpose: {}", purpose);
                // The fallback lists versions filtered to ENABLED and uses the first one the
                // service returns.
                final ListCryptoKeyVersionsRequest request = ListCryptoKeyVersionsRequest
                        .newBuilder()
                        .setParent(cryptoKeyName.toString())
                        .setFilter("state = ENABLED")
                        .build();

                final Iterator<CryptoKeyVersion> it = kmsClient
                        .listCryptoKeyVersions(request)
                        .iterateAll()
                        .iterator();

                if (it.hasNext()) {
                    final CryptoKeyVersion keyVersion = it.next();

                    logger.debug("Using first found enabled version: {}", keyVersion);
                    return Promises.newResultPromise(buildKey(keyVersion, purpose));
                }
            }
        } catch (ApiException e) {
            logger.error("Caught exception while finding active key for purpose {}", purpose, e);
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }

        logger.debug("Found no enabled CryptoKeyVersion for purpose {}", purpose);
        return Promises.newExceptionPromise(new NoSuchSecretException(purpose));
    }

    @Override
    public <S extends CryptoKey> Promise<S, NoSuchSecretException> getNamed(final Purpose<S> purpose,
            final String name) {
        try {
            // Names use the stableId form "cryptoKey/version", for example "signing/3" gives
            // ["signing", "3"]. Names with extra slashes, and names like "signing/" whose trailing
            // empty part split() drops, have the wrong length and are rejected.
            final String[] parts = name.split("/");
            if (parts.length != 2) {
                return Promises.newExceptionPromise(new NoSuchSecretException(purpose, name));
            }

            final CryptoKeyVersionName versionName = CryptoKeyVersionName.of(keyRingName.getProject(),
                    keyRingName.getLocation(), keyRingName.getKeyRing(), parts[0], parts[1]);

            return Promises.newResultPromise(buildKey(versionName, purpose));
        } catch (ValidationException e) {
            // Invalid CryptoKeyVersionName
            logger.debug("Invalid CryptoKeyVersionName: {}", name);
            return Promises.newExceptionPromise(new NoSuchSecretException(purpose, name));
        } catch (NoSuchSecretException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public <S extends CryptoKey> Promise<Stream<S>, NeverThrowsException> getValid(
            final Purpose<S> purpose) {

        final String cryptoKeyLabel = cryptoKeyMapping.apply(purpose);
        // Unlike getActive, an unmapped purpose yields an empty stream rather than an error.
        if (cryptoKeyLabel == null) {
            logger.debug("CryptoKeyMapping returned null for purpose {}", purpose);
            return Promises.newResultPromise(Stream.empty());
        }

        final CryptoKeyName cryptoKeyName = CryptoKeyName.of(keyRingName.getProject(),
                keyRingName.getLocation(), keyRingName.getKeyRing(), cryptoKeyLabel);

        logger.debug("Looking for valid key for purpose {}: cryptoKeyName = {}",
                purpose, cryptoKeyName);

        final ListCryptoKeyVersionsRequest versionsRequest = ListCryptoKeyVersionsRequest
                .newBuilder()
                .setParent(cryptoKeyName.toString())
                .setFilter("state=ENABLED")
                .build();

        final List<S> keys = new ArrayList<>();
        // Each version is built on its own, so one version that cannot be built is logged and
        // skipped without dropping the others.
        try {
            for (CryptoKeyVersion version : kmsClient.listCryptoKeyVersions(versionsRequest).iterateAll()) {
                try {
                    keys.add(buildKey(version, purpose));
                } catch (NoSuchSecretException e) {
                    // invalid key
                    logger.error("Invalid key: {}", version, e);
                }
            }
        } catch (ApiException e) {
            logger.error("Caught exception while listing valid keys for purpose {}", purpose, e);
            return Promises.newResultPromise(Stream.empty());
        }

        return Promises.newResultPromise(keys.stream());
    }

    @Override
    public void refresh() {
        // no-op
    }

    /**
     * This fetches the version by resource name. Any ApiException, such as a not-found response,
     * becomes NoSuchSecretException carrying the full name. The version state is not consulted
     * here.
     */
    private <S extends CryptoKey> S buildKey(final CryptoKeyVersionName versionName,
            final Purpose<S> purpose) throws NoSuchSecretException {
        try {
            final CryptoKeyVersion keyVersion = kmsClient.getCryptoKeyVersion(versionName);
            return buildKey(keyVersion, purpose);
        } catch (ApiException e) {
            throw new NoSuchSecretException(purpose, versionName.toString());
        }
    }

    private <S extends CryptoKey> S buildKey(final CryptoKeyVersion keyVersion,
            final Purpose<S> purpose) throws NoSuchSecretException {
        // The full resource name on the message is parsed so the key and stableId use its key and
        // version segments.
        final CryptoKeyVersionName versionName = CryptoKeyVersionName.parse(keyVersion.getName());
        try {
            CryptoKeyVersionAlgorithm algorithm = keyVersion.getAlgorithm();

            // Only GOOGLE_SYMMETRIC_ENCRYPTION is a secret key. Every other algorithm is wrapped
            // as a private key.
            final GoogleKmsKey key = isSymmetric(algorithm)
                    ? new GoogleKmsSecretKey(versionName, algorithm, kmsClient)
                    : new GoogleKmsPrivateKey(versionName, algorithm, kmsClient);

            PublicKey publicKey = null;
            // The public half is fetched only for asymmetric keys whose purpose allows verify or
            // encrypt. This saves a KMS call for sign-only purposes. If the key cannot be parsed,
            // the secret is built without a public key; a KMS error fails the lookup.
            if (!isSymmetric(algorithm) && requiresPublicKey(purpose)) {
                publicKey = publicKeyCache.getUnchecked(keyVersion).orElse(null);
            }

            return new SecretBuilder()
                    .stableId(versionName.getCryptoKey() + "/" + versionName.getCryptoKeyVersion())
                    .clock(clock)
                    .secretKey(key)
                    .publicKey(publicKey)
                    .allowedAlgorithms(allowedAlgorithms(algorithm))
                    .build(purpose);
        } catch (ApiException | UncheckedExecutionException e) {
            throw new NoSuchSecretException(purpose, versionName.toString());
        }
    }

    /**
     * Get the set of allowed algorithm names for the given {@code algorithm}.
     *
     * @param algorithm The CryptoKeyVersionAlgorithm.
     * @return the set of algorithm names, or an empty set if there aren't any.
     */
    private static Set<String> allowedAlgorithms(final CryptoKeyVersionAlgorithm algorithm) {
        // Case-insensitive ordering means a lookup such as "rs256" matches "RS256".
        Set<String> algorithms = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        // Map the KMS algorithm to the algorithm names the key may be used with
        switch(algorithm) {
            case GOOGLE_SYMMETRIC_ENCRYPTION:
                algorithms.add("GoogleAES");
                break;

            case EC_SIGN_P256_SHA256:
                algorithms.add("ES256");
                algorithms.add("SHA256WithECDSA");
                break;

            case EC_SIGN_P384_SHA384:
                algorithms.add("ES384");
                algorithms.add("SHA384WithECDSA");
                break;

            case RSA_SIGN_PKCS1_2048_SHA256:
            case RSA_SIGN_PKCS1_3072_SHA256:
            case RSA_SIGN_PKCS1_4096_SHA256:
                algorithms.add("RS256");
                algorithms.add("SHA256WithRSA");
                break;

            case RSA_SIGN_PKCS1_4096_SHA512:
                algorithms.add("RS512");
                algorithms.add("SHA512WithRSA");
                break;

            case RSA_SIGN_PSS_2048_SHA256:
            case RSA_SIGN_PSS_3072_SHA256:
            case RSA_SIGN_PSS_4096_SHA256:
                algorithms.add("PS256");
                algorithms.add("SHA256WithRSAAndMGF1");
                // The same name covers both PSS digests. The digest is chosen at signing time
                // through the PSSParameterSpec passed to GoogleKmsSignature.RSAPSS.
                algorithms.add("RSASSA-PSS");
                break;

            case RSA_SIGN_PSS_4096_SHA512:
                algorithms.add("PS512");
                algorithms.add("SHA512WithRSAAndMGF1");
                algorithms.add("RSASSA-PSS");
                break;

            case RSA_DECRYPT_OAEP_2048_SHA256:
            case RSA_DECRYPT_OAEP_3072_SHA256:
            case RSA_DECRYPT_OAEP_4096_SHA256:
                algorithms.add("RSA-OAEP-256");
                algorithms.add("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                break;

            case RSA_DECRYPT_OAEP_4096_SHA512:
                // Only the JCE transformation name is listed for this algorithm.
                algorithms.add("RSA/ECB/OAEPWithSHA-512AndMGF1Padding");
                break;

            // Unrecognised algorithms yield an empty set.
            default:
                logger.debug("Unrecognized algorithm: {}", algorithm);
        }

        return algorithms;
    }

    private boolean requiresPublicKey(final Purpose<? extends CryptoKey> purpose) {
        // The public half is needed only when the purpose's key type permits VERIFY or ENCRYPT.
        Set<KeyUsage> keyUsages = KeyUsage.forKeyType(purpose.getSecretType());

        // verify or encrypt
        return keyUsages.contains(KeyUsage.VERIFY) || keyUsages.contains(KeyUsage.ENCRYPT);
    }

    private Optional<PublicKey> retrievePublicKey(CryptoKeyVersion keyVersion) {
        CryptoKeyVersionAlgorithm algorithm = keyVersion.getAlgorithm();
        // GOOGLE_SYMMETRIC_ENCRYPTION has no public half, so no KMS call is made for it.
        if (isSymmetric(algorithm)) {
            return Optional.empty(); // no public key
        }

        final CryptoKeyVersionName versionName = CryptoKeyVersionName.parse(keyVersion.getName());

        final String publicKeyPem = kmsClient.getPublicKey(versionName).getPem();

        try {
            // The algorithm name comes from the matching private key wrapper, so the KeyFactory is
            // chosen the same way as for the private half.
            final String keyAlgorithm =
                    new GoogleKmsPrivateKey(versionName, algorithm, kmsClient).getAlgorithm();
            // The PEM body is a DER SubjectPublicKeyInfo, which is what X509EncodedKeySpec
            // expects. Only the first section is read.
            final PemReader.Section section =
                    PemReader.readFirstSectionAndClose(new StringReader(publicKeyPem));
            final KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
            final PublicKey publicKey = keyFactory
                    .generatePublic(new X509EncodedKeySpec(section.getBase64DecodedBytes()));
            return Optional.of(publicKey);
        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException e) {
            // A parse failure is cached as empty, so retries wait for the entry to expire.
            logger.error("Unable to read public key from KMS", e);
            return Optional.empty();
        }
    }

    private boolean isSymmetric(final CryptoKeyVersionAlgorithm algorithm) {
        return algorithm == CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION;
    }

    /**
     * Builder for {@link GoogleKmsSecretStore}s.
     */
    public static class Builder {
        private CredentialsProvider credentialsProvider;
        private Clock clock;
        private KeyRingName keyRingName;
        private Function<Purpose<? extends CryptoKey>, String> cryptoKeyMapping;
        private GoogleKms kmsClient;

        /**
         * These are the defaults when the builder setters are not called.
         */
        private Duration publicKeyCacheDuration = Duration.of(1, ChronoUnit.HOURS);
        private long publicKeyCacheMaxSize = 1000;

        /**
         * The credentials provider to use to connect to the Google KMS Service.
         *
         * @param credentialsProvider The credentials provider instance to use.
         * @return This builder object.
         */
        public Builder credentialsProvider(final CredentialsProvider credentialsProvider) {
            this.credentialsProvider = Reject.checkNotNull(credentialsProvider);
            return this;
        }

        /**
         * Use the provided Google Auth credentials to connect to the Google KMS Service.
         *
         * @param credentials The credentials instance to use.
         * @return This builder object.
         */
        public Builder credentials(final Credentials credentials) {
            return credentialsProvider(FixedCredentialsProvider.create(credentials));
        }

        /**
         * Sets the Clock used for time-based operations.
         *
         * @param clock The Clock instance to use.
         * @return This builder object.
         */
        public Builder clock(final Clock clock) {
            this.clock = Reject.checkNotNull(clock);
            return this;
        }

        /**
         * Sets the KeyRingName to use to look for CryptoKeys.
         *
         * @param keyRing The KeyRingName to use.
         * @return This builder object.
         * @see KeyRingName
         */
        public Builder keyRing(final KeyRingName keyRing) {
            this.keyRingName = Reject.checkNotNull(keyRing);
            return this;
        }

        /**
         * Sets the KeyRingName to use to look for CryptoKeys.
         *
         * @param keyRing The name of the key ring.
         * @return This builder object.
         * @see KeyRingName#parse(String)
         */
        public Builder keyRing(final String keyRing) {
            return keyRing(KeyRingName.parse(keyRing));
        }

        /**
         * Sets the KeyRingName to use to look for CryptoKeys.
         *
         * @param project  the project ID.
         * @param location the location.
         * @param keyRing  the name of the key ring.
         * @return This builder object.
         * @see KeyRingName#of(String, String, String)
         */
        public Builder keyRing(final String project, final String location, final String keyRing) {
            return keyRing(KeyRingName.of(project, location, keyRing));
        }

        /**
         * Sets the Function to use to transform a Purpose to the name of the GCP CryptoKey to use.
         *
         * @param cryptoKeyMapping The CryptoKey mapping Function.
         * @return This builder object.
         */
        public Builder cryptoKeyMapping(Function<Purpose<? extends CryptoKey>, String> cryptoKeyMapping) {
            this.cryptoKeyMapping = Reject.checkNotNull(cryptoKeyMapping);
            return this;
        }

        /**
         * Sets a simple Map of Purposes to CryptoKeys.
         *
         * @param mapping The CryptoKey map to use.
         * @return This builder object.
         */
        public Builder cryptoKeyMapping(Map<Purpose<? extends CryptoKey>, String> mapping) {
            return cryptoKeyMapping(mapping::get);
        }

        /**
         * Sets the max number of public keys to cache. Default: 1000.
         *
         * @param publicKeyCacheMaxSize The public key cache maximum size.
         * @return This builder object.
         */
        public Builder publicKeyCacheMaxSize(long publicKeyCacheMaxSize) {
            // Zero is allowed and turns the cache off.
            Reject.ifFalse(publicKeyCacheMaxSize >= 0);
            this.publicKeyCacheMaxSize = publicKeyCacheMaxSize;
            return this;
        }

        /**
         * Sets the duration to cache public keys after they are first read from KMS. Default: 1 hour.
         *
         * @param publicKeyCacheDuration The duration to cache public keys for.
         * @return This builder object.
         */
        public Builder publicKeyCacheDuration(final Duration publicKeyCacheDuration) {
            // Zero is allowed and turns the cache off. A null argument fails on isNegative().
            Reject.ifTrue(publicKeyCacheDuration.isNegative(), "Cache duration cannot be negative");
            this.publicKeyCacheDuration = publicKeyCacheDuration;
            return this;
        }

        @VisibleForTesting
        Builder kmsClient(final GoogleKms kmsClient) {
            // A client set here is used as given, and no KMS client is created.
            this.kmsClient = kmsClient;
            return this;
        }

        GoogleKms getKmsClient() throws IOException {
            if (kmsClient == null) {
                // The KMS library reads time from the configured Clock, so tests with a fixed
                // clock also control client-side timing.
                final ApiClock apiClock = new ApiClock() {
                    @Override
                    public long nanoTime() {
                        final Instant now = clock.instant();
                        // Epoch seconds and nanos combined, for example 1 s + 500000000 ns gives
                        // 1500000000.
                        return TimeUnit.SECONDS.toNanos(now.getEpochSecond()) + now.getNano();
                    }

                    @Override
                    public long millisTime() {
                        return clock.millis();
                    }
                };

                final KeyManagementServiceSettings settings = KeyManagementServiceSettings.newBuilder()
                        .setClock(apiClock)
                        .setCredentialsProvider(credentialsProvider)
                        .build();
                // The client is kept on the builder, so stores built from the same builder share
                // it. shutdown() on one of them shuts it down for all of them.
                kmsClient = new GoogleKms(KeyManagementServiceClient.create(settings));
            }
            return kmsClient;
        }

        /**
         * Constructs a new {@code GoogleKmsSecretStore} configured from this {@code Builder}.
         * @return a new {@code GoogleKmsSecretStore}.
         */
        public GoogleKmsSecretStore build() {
            return new GoogleKmsSecretStore(this);
        }
    }
}
