package org.braledex.secrets.gcpkms;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.auth.Credentials;
import com.google.cloud.kms.v1.KeyManagementServiceClient;
import com.google.cloud.kms.v1.KeyManagementServiceSettings;
import com.google.cloud.kms.v1.KeyRingName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Map;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.keys.CryptoKey;

import stubs.kms.StandInKms;

/**
 * Joins {@link GoogleKmsSecretStore} to the stand-in KMS as a caller of its Builder does.
 */
final class StandInStores {
    /** The bearer token that the stand-in KMS is started with. */
    static final String TOKEN = "kms-token";
    /** The key ring that the stores look in. */
    static final KeyRingName KEY_RING = KeyRingName.of("project", "global", "ring");

    private StandInStores() {
    }

    /**
     * A KMS client that reaches the stand-in with the given credentials.
     */
    static KeyManagementServiceClient client(final StandInKms kms, final Credentials credentials)
            throws IOException {
        return KeyManagementServiceClient.create(KeyManagementServiceSettings.newBuilder()
                .setTransportChannelProvider(
                        FixedTransportChannelProvider.create(GrpcTransportChannel.create(kms.channel())))
                .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
                .build());
    }

    /**
     * A store on the given client, mapping purposes to crypto keys in {@link #KEY_RING}.
     */
    static GoogleKmsSecretStore store(final KeyManagementServiceClient client,
            final Map<Purpose<? extends CryptoKey>, String> mapping) {
        return GoogleKmsSecretStore.builder()
                .kmsClient(new GoogleKms(client))
                .clock(Clock.systemUTC())
                .keyRing(KEY_RING.toString())
                .cryptoKeyMapping(mapping)
                .build();
    }

    /**
     * A store on the stand-in that sends the right token.
     */
    static GoogleKmsSecretStore store(final StandInKms kms,
            final Map<Purpose<? extends CryptoKey>, String> mapping) throws IOException {
        return store(client(kms, new SecretsApiBearerTokenCredentials(() -> secret(TOKEN))),
                mapping);
    }

    /**
     * A secret holding the text as UTF-8.
     */
    static GenericSecret secret(final String text) {
        return new GenericSecret(new SecretBuilder().rawData(text.getBytes(StandardCharsets.UTF_8)));
    }
}
