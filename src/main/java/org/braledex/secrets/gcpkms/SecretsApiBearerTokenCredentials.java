package org.braledex.secrets.gcpkms;

import com.google.auth.Credentials;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@link Credentials} in order to provide an Authorization Bearer token for HTTP requests.
 */
public class SecretsApiBearerTokenCredentials extends Credentials {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(SecretsApiBearerTokenCredentials.class);
    private final LoadingCache<URI, SecretReference<GenericSecret>> bearerTokenCache;

    /**
     * @param bearerTokenLookup the {@link SecretReference} used to obtain bearer tokens. Input is the URI with which
     *                          the bearer token will <em>eventually be used</em>. The bearer token's
     *                          {@link GenericSecret} is revealed when used.
     */
    public SecretsApiBearerTokenCredentials(Function<URI, SecretReference<GenericSecret>> bearerTokenLookup) {
        // At most 100 URIs stay cached. Evicted ones are looked up again on next use.
        this.bearerTokenCache = CacheBuilder.newBuilder()
                .maximumSize(100)
                .build(new CacheLoader<URI, SecretReference<GenericSecret>>() {
                    @Override
                    public SecretReference<GenericSecret> load(@Nonnull URI key) {
                        return bearerTokenLookup.apply(key);
                    }
                });
    }

    /**
     * @param bearerToken a {@link SecretReference} to an existing bearer token.
     */
    public SecretsApiBearerTokenCredentials(SecretReference<GenericSecret> bearerToken) {
        // Every URI shares this one reference.
        this(uri -> bearerToken);
    }

    @Override
    public String getAuthenticationType() {
        return "Bearer";
    }

    @Override
    public Map<String, List<String>> getRequestMetadata(URI uri) {
        try {
            // The cache holds the reference, not the token, so get() resolves the secret on every
            // request. A lookup returning null makes getUnchecked throw rather than cache it.
            GenericSecret bearerToken = bearerTokenCache.getUnchecked(uri).get();
            return bearerToken.revealAsUtf8(tokenChars ->
                    Collections.singletonMap("Authorization",
                            Collections.singletonList("Bearer " + new String(tokenChars))));
        } catch (NoSuchSecretException e) {
            logger.error("Unable to get bearer token for Google KMS request", e);
            // The request then goes out with no Authorization header instead of failing here.
            return Collections.emptyMap();
        }
    }

    @Override
    public boolean hasRequestMetadata() {
        return true;
    }

    @Override
    public boolean hasRequestMetadataOnly() {
        // The Bearer header carries all authentication, so nothing else is sent.
        return true;
    }

    @Override
    public void refresh() {
        // Drops every cached reference, so each URI is passed to the lookup again on its next
        // request.
        bearerTokenCache.invalidateAll();
    }
}
