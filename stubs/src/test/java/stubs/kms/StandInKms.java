/*
 * Stand-in for Google Cloud KMS, which these machines cannot reach: a gRPC KeyManagementService
 * served in-process, holding real keys made with the JDK, for the calls that this project makes.
 * Tests set keys up with plain Java calls.
 */
package stubs.kms;

import com.google.cloud.kms.v1.AsymmetricDecryptRequest;
import com.google.cloud.kms.v1.AsymmetricDecryptResponse;
import com.google.cloud.kms.v1.AsymmetricSignRequest;
import com.google.cloud.kms.v1.AsymmetricSignResponse;
import com.google.cloud.kms.v1.CryptoKey;
import com.google.cloud.kms.v1.CryptoKeyVersion;
import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm;
import com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionState;
import com.google.cloud.kms.v1.DecryptRequest;
import com.google.cloud.kms.v1.DecryptResponse;
import com.google.cloud.kms.v1.Digest;
import com.google.cloud.kms.v1.EncryptRequest;
import com.google.cloud.kms.v1.EncryptResponse;
import com.google.cloud.kms.v1.GetCryptoKeyRequest;
import com.google.cloud.kms.v1.GetCryptoKeyVersionRequest;
import com.google.cloud.kms.v1.GetPublicKeyRequest;
import com.google.cloud.kms.v1.KeyManagementServiceGrpc.KeyManagementServiceImplBase;
import com.google.cloud.kms.v1.ListCryptoKeyVersionsRequest;
import com.google.cloud.kms.v1.ListCryptoKeyVersionsResponse;
import com.google.cloud.kms.v1.PublicKey;
import com.google.protobuf.ByteString;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.Prehash;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.jcajce.provider.util.DigestFactory;

/**
 * An in-process KMS: crypto keys with numbered versions, each with an algorithm and a state.
 */
public final class StandInKms extends KeyManagementServiceImplBase implements AutoCloseable {
    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final String VERSIONS = "/cryptoKeyVersions/";
    private static final int IV_LENGTH = 12;

    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final String serverName = InProcessServerBuilder.generateName();
    private final List<ManagedChannel> channels = new ArrayList<>();
    private final Server server;

    /**
     * Starts a stand-in that answers only calls that carry {@code authorization: Bearer token}.
     *
     * @param token the bearer token that calls must carry
     * @throws IOException if the server cannot start
     */
    public StandInKms(final String token) throws IOException {
        final ServerInterceptor authorization = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(final ServerCall<Q, R> call,
                    final Metadata headers, final ServerCallHandler<Q, R> next) {
                if (("Bearer " + token).equals(headers.get(AUTHORIZATION))) {
                    return next.startCall(call, headers);
                }
                call.close(Status.UNAUTHENTICATED.withDescription("bad bearer token"), new Metadata());
                return new ServerCall.Listener<>() { };
            }
        };
        server = InProcessServerBuilder.forName(serverName).directExecutor()
                .addService(ServerInterceptors.intercept(this, authorization)).build().start();
    }

    /**
     * Opens a new channel to this stand-in, which {@link #close()} shuts down.
     *
     * @return the channel
     */
    public synchronized ManagedChannel channel() {
        final ManagedChannel channel = InProcessChannelBuilder.forName(serverName).directExecutor().build();
        channels.add(channel);
        return channel;
    }

    @Override
    public synchronized void close() {
        channels.forEach(ManagedChannel::shutdownNow);
        server.shutdownNow();
    }

    /**
     * Makes a crypto key with version 1, ENABLED; a GOOGLE_SYMMETRIC_ENCRYPTION key gets it as
     * its primary.
     *
     * @param keyRing the key ring's resource name
     * @param keyId the key's id in the ring
     * @param algorithm the algorithm of its versions
     * @return the key's resource name
     * @throws GeneralSecurityException if the JDK cannot make such a key
     */
    public String createKey(final String keyRing, final String keyId,
            final CryptoKeyVersionAlgorithm algorithm) throws GeneralSecurityException {
        final String name = keyRing + "/cryptoKeys/" + keyId;
        final Key key = new Key(algorithm);
        keys.put(name, key);
        addVersion(name);
        if (algorithm == CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION) {
            key.primary = 1;
        }
        return name;
    }

    /**
     * Adds an ENABLED version, with new key material, to a key.
     *
     * @param keyName the key's resource name
     * @return the new version's number
     * @throws GeneralSecurityException if the JDK cannot make such a key
     */
    public int addVersion(final String keyName) throws GeneralSecurityException {
        final Key key = keys.get(keyName);
        final String[] parts = key.algorithm.name().split("_");
        final Version version = new Version();
        if (key.isSymmetric()) {
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            version.secretKey = generator.generateKey();
        } else if ("EC".equals(parts[0])) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp" + parts[2].substring(1) + "r1"));
            version.keyPair = generator.generateKeyPair();
        } else {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(Integer.parseInt(parts[3]));
            version.keyPair = generator.generateKeyPair();
        }
        key.versions.add(version);
        return key.versions.size();
    }

    /**
     * Sets the state of a version.
     *
     * @param keyName the key's resource name
     * @param version the version's number
     * @param state the new state
     */
    public void setState(final String keyName, final int version,
            final CryptoKeyVersionState state) {
        keys.get(keyName).versions.get(version - 1).state = state;
    }

    /**
     * Sets the primary version of a GOOGLE_SYMMETRIC_ENCRYPTION key.
     *
     * @param keyName the key's resource name
     * @param version the version's number
     */
    public void setPrimary(final String keyName, final int version) {
        keys.get(keyName).primary = version;
    }

    /**
     * Returns the public key of a version, as the stand-in holds it.
     *
     * @param keyName the key's resource name
     * @param version the version's number
     * @return the public key
     */
    public java.security.PublicKey publicKey(final String keyName, final int version) {
        return keys.get(keyName).versions.get(version - 1).keyPair.getPublic();
    }

    @Override
    public void getCryptoKey(final GetCryptoKeyRequest request,
            final StreamObserver<CryptoKey> observer) {
        answer(observer, () -> {
            final Key key = key(request.getName());
            // Only the name and the primary are set, unlike Google Cloud KMS, which also fills in
            // the purpose, creation time and other fields of the key.
            final CryptoKey.Builder builder = CryptoKey.newBuilder().setName(request.getName());
            if (key.primary > 0) {
                builder.setPrimary(describe(request.getName(), key.primary));
            }
            return builder.build();
        });
    }

    @Override
    public void listCryptoKeyVersions(final ListCryptoKeyVersionsRequest request,
            final StreamObserver<ListCryptoKeyVersionsResponse> observer) {
        answer(observer, () -> {
            final String filter = request.getFilter().replace(" ", "");
            if (!filter.isEmpty() && !"state=ENABLED".equals(filter)) {
                throw Status.INVALID_ARGUMENT.withDescription("filter " + filter).asRuntimeException();
            }
            final ListCryptoKeyVersionsResponse.Builder response =
                    ListCryptoKeyVersionsResponse.newBuilder();
            final Key key = key(request.getParent());
            for (int number = 1; number <= key.versions.size(); number++) {
                final CryptoKeyVersion version = describe(request.getParent(), number);
                if (filter.isEmpty() || version.getState() == CryptoKeyVersionState.ENABLED) {
                    response.addCryptoKeyVersions(version);
                }
            }
            return response.setTotalSize(response.getCryptoKeyVersionsCount()).build();
        });
    }

    @Override
    public void getCryptoKeyVersion(final GetCryptoKeyVersionRequest request,
            final StreamObserver<CryptoKeyVersion> observer) {
        answer(observer, () -> {
            version(request.getName());
            final int split = request.getName().lastIndexOf(VERSIONS);
            return describe(request.getName().substring(0, split),
                    Integer.parseInt(request.getName().substring(split + VERSIONS.length())));
        });
    }

    @Override
    public void getPublicKey(final GetPublicKeyRequest request,
            final StreamObserver<PublicKey> observer) {
        answer(observer, () -> {
            final Version version = version(request.getName());
            if (version.keyPair == null || version.state != CryptoKeyVersionState.ENABLED) {
                throw Status.FAILED_PRECONDITION.withDescription("no public key").asRuntimeException();
            }
            final String pem = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'})
                            .encodeToString(version.keyPair.getPublic().getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
            // No pem_crc32c is set, unlike Google Cloud KMS, which returns a checksum of the PEM
            // with the key.
            return PublicKey.newBuilder().setName(request.getName()).setPem(pem)
                    .setAlgorithm(keyOf(request.getName()).algorithm).build();
        });
    }

    @Override
    public void asymmetricSign(final AsymmetricSignRequest request,
            final StreamObserver<AsymmetricSignResponse> observer) {
        answer(observer, () -> {
            // The version's state is not checked here, nor in encrypt, decrypt or
            // asymmetricDecrypt, so a version that is not ENABLED still works, unlike Google Cloud
            // KMS, which refuses it with FAILED_PRECONDITION; nor are any CRC32C checksums checked
            // or returned.
            final Version version = version(request.getName());
            final String[] parts = keyOf(request.getName()).algorithm.name().split("_");
            final String digestName = parts[parts.length - 1];
            if (version.keyPair == null || !"SIGN".equals(parts[1])
                    || !digestName.equals(request.getDigest().getDigestCase().name())) {
                throw Status.INVALID_ARGUMENT.withDescription("digest does not match the key")
                        .asRuntimeException();
            }
            final Digest digest = request.getDigest();
            final byte[] hash = (digest.hasSha256() ? digest.getSha256()
                    : digest.hasSha384() ? digest.getSha384() : digest.getSha512()).toByteArray();
            return AsymmetricSignResponse.newBuilder().setName(request.getName())
                    .setSignature(ByteString.copyFrom(sign(version.keyPair, parts[2],
                            "SHA-" + digestName.substring(3), hash)))
                    .build();
        });
    }

    @Override
    public void encrypt(final EncryptRequest request, final StreamObserver<EncryptResponse> observer) {
        answer(observer, () -> {
            final Key key = key(request.getName());
            if (key.primary == 0) {
                throw Status.FAILED_PRECONDITION.withDescription("no primary").asRuntimeException();
            }
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final byte[] sealed = gcm(Cipher.ENCRYPT_MODE, key.versions.get(key.primary - 1), iv)
                    .doFinal(request.getPlaintext().toByteArray());
            final ByteBuffer ciphertext = ByteBuffer.allocate(4 + IV_LENGTH + sealed.length)
                    .putInt(key.primary).put(iv).put(sealed);
            return EncryptResponse.newBuilder()
                    .setName(request.getName() + VERSIONS + key.primary)
                    .setCiphertext(ByteString.copyFrom(ciphertext.array())).build();
        });
    }

    @Override
    public void decrypt(final DecryptRequest request, final StreamObserver<DecryptResponse> observer) {
        answer(observer, () -> {
            final Key key = key(request.getName());
            final ByteBuffer ciphertext = request.getCiphertext().asReadOnlyByteBuffer();
            final int number = ciphertext.remaining() > 4 + IV_LENGTH ? ciphertext.getInt() : 0;
            if (!key.isSymmetric() || number < 1 || number > key.versions.size()) {
                throw Status.INVALID_ARGUMENT.withDescription("not a ciphertext of this key")
                        .asRuntimeException();
            }
            final byte[] iv = new byte[IV_LENGTH];
            ciphertext.get(iv);
            final byte[] sealed = new byte[ciphertext.remaining()];
            ciphertext.get(sealed);
            return DecryptResponse.newBuilder().setPlaintext(ByteString.copyFrom(
                    gcm(Cipher.DECRYPT_MODE, key.versions.get(number - 1), iv).doFinal(sealed)))
                    .build();
        });
    }

    @Override
    public void asymmetricDecrypt(final AsymmetricDecryptRequest request,
            final StreamObserver<AsymmetricDecryptResponse> observer) {
        answer(observer, () -> {
            final Version version = version(request.getName());
            final String[] parts = keyOf(request.getName()).algorithm.name().split("_");
            if (!"DECRYPT".equals(parts[1])) {
                throw Status.INVALID_ARGUMENT.withDescription("not a decryption key")
                        .asRuntimeException();
            }
            final String digest = "SHA-" + parts[parts.length - 1].substring(3);
            final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, version.keyPair.getPrivate(), new OAEPParameterSpec(
                    digest, "MGF1", new MGF1ParameterSpec(digest), PSource.PSpecified.DEFAULT));
            return AsymmetricDecryptResponse.newBuilder().setPlaintext(
                    ByteString.copyFrom(cipher.doFinal(request.getCiphertext().toByteArray())))
                    .build();
        });
    }

    private static byte[] sign(final KeyPair keyPair, final String scheme, final String digest,
            final byte[] hash) throws Exception {
        if ("P256".equals(scheme) || "P384".equals(scheme)) {
            final Signature ecdsa = Signature.getInstance("NONEwithECDSA");
            ecdsa.initSign(keyPair.getPrivate());
            ecdsa.update(hash);
            return ecdsa.sign();
        }
        final Signer signer = "PSS".equals(scheme)
                ? PSSSigner.createRawSigner(new RSABlindedEngine(), DigestFactory.getDigest(digest),
                        DigestFactory.getDigest(digest), hash.length, PSSSigner.TRAILER_IMPLICIT)
                : new RSADigestSigner(Prehash.forDigest(DigestFactory.getDigest(digest)));
        signer.init(true, PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded()));
        signer.update(hash, 0, hash.length);
        return signer.generateSignature();
    }

    private static Cipher gcm(final int mode, final Version version, final byte[] iv)
            throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, version.secretKey, new GCMParameterSpec(128, iv));
        return cipher;
    }

    private CryptoKeyVersion describe(final String keyName, final int number) {
        final Key key = keys.get(keyName);
        return CryptoKeyVersion.newBuilder().setName(keyName + VERSIONS + number)
                .setAlgorithm(key.algorithm).setState(key.versions.get(number - 1).state).build();
    }

    private Key key(final String keyName) {
        final Key key = keys.get(keyName);
        if (key == null) {
            throw Status.NOT_FOUND.withDescription(keyName).asRuntimeException();
        }
        return key;
    }

    private Key keyOf(final String versionName) {
        return key(versionName.substring(0, Math.max(0, versionName.lastIndexOf(VERSIONS))));
    }

    private Version version(final String versionName) {
        final List<Version> versions = keyOf(versionName).versions;
        try {
            return versions.get(Integer.parseInt(
                    versionName.substring(versionName.lastIndexOf(VERSIONS) + VERSIONS.length())) - 1);
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw Status.NOT_FOUND.withDescription(versionName).asRuntimeException();
        }
    }

    /**
     * Sends what the call gives; a StatusRuntimeException is sent as it is, and a failure of the
     * cryptography as INVALID_ARGUMENT.
     */
    private static <T> void answer(final StreamObserver<T> observer, final Call<T> call) {
        final T response;
        try {
            response = call.get();
        } catch (StatusRuntimeException e) {
            observer.onError(e);
            return;
        } catch (Exception e) {
            observer.onError(Status.INVALID_ARGUMENT.withDescription(e.toString()).asRuntimeException());
            return;
        }
        observer.onNext(response);
        observer.onCompleted();
    }

    /** The work of one call. */
    private interface Call<T> {
        T get() throws Exception;
    }

    /** A crypto key: its algorithm, its versions and the number of its primary, 0 for none. */
    private static final class Key {
        private final CryptoKeyVersionAlgorithm algorithm;
        private final List<Version> versions = new ArrayList<>();
        private int primary;

        private Key(final CryptoKeyVersionAlgorithm algorithm) {
            this.algorithm = algorithm;
        }

        private boolean isSymmetric() {
            return algorithm == CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION;
        }
    }

    /** A version's state and key material. */
    private static final class Version {
        private CryptoKeyVersionState state = CryptoKeyVersionState.ENABLED;
        private SecretKey secretKey;
        private KeyPair keyPair;
    }
}
