/*
 * Signs data by hashing it locally with a MessageDigest and sending only the hash to Google Cloud
 * KMS through the client held by a GoogleKmsPrivateKey, which returns the signature bytes.
 * Verification always throws, so callers verify with the public key in a local Signature instead.
 * The nested WithSHA classes fix the hash algorithm and the matching KMS Digest field. RSAPSS
 * holds no digest of its own: engineSetParameter must first accept a PSSParameterSpec and create a
 * delegate, and only then will the other methods forward to it.
 */
package org.braledex.secrets.gcpkms;

import com.google.api.gax.rpc.ApiException;
import com.google.cloud.kms.v1.Digest;
import com.google.protobuf.ByteString;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.function.Function;

import org.braledex.util.Reject;

/**
 * Common base class for GoogleKmsSignature implementations.
 */
public class GoogleKmsSignature extends SignatureSpi {
    /**
     * Puts the raw hash bytes into the field of the KMS Digest message that matches the hash
     * algorithm.
     */
    private final Function<byte[], Digest> digestFunction;
    private final MessageDigest messageDigest;
    /**
     * Stays null until engineInitSign succeeds, and engineSign refuses to run while it is null.
     */
    private GoogleKmsPrivateKey privateKey;

    GoogleKmsSignature(final String digestAlgorithm,
            final Function<byte[], Digest> digestFunction) {
        this.digestFunction = digestFunction;
        try {
            // An unavailable algorithm makes getInstance throw NoSuchAlgorithmException, and the
            // constructor rethrows it as IllegalArgumentException.
            messageDigest = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unsupported message digest: "
                    + digestAlgorithm, e);
        }
    }

    @Override
    protected void engineInitVerify(final PublicKey publicKey) {
        throw new UnsupportedOperationException("Signature verification not supported - "
                + "fetch public key and verify locally instead");
    }

    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        // engineSign needs the KMS client and version identifier that only a GoogleKmsPrivateKey
        // holds, so any other key type is rejected here.
        if (!(privateKey instanceof GoogleKmsPrivateKey)) {
            throw new InvalidKeyException("Not a GoogleKmsPrivateKey");
        }
        this.privateKey = (GoogleKmsPrivateKey) privateKey;
        // Discards bytes fed in before this init, so the next signature covers only data that
        // comes after it.
        messageDigest.reset();
    }

    @Override
    protected void engineUpdate(final byte b) {
        messageDigest.update(b);
    }

    @Override
    protected void engineUpdate(final byte[] b, final int off, final int len) {
        messageDigest.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("Signature has not be initialized");
        }

        // digest() also resets the MessageDigest, so a later signature with the same key starts
        // from empty input.
        final byte[] hash = messageDigest.digest();
        // For WithSHA256 this wraps the 32-byte hash in the sha256 field; SHA-384 gives 48 bytes
        // and SHA-512 gives 64.
        final Digest digest = digestFunction.apply(hash);

        try {
            // The private key never leaves KMS; a failed remote call surfaces to the caller as a
            // SignatureException.
            return privateKey.getKmsClient()
                    .asymmetricSign(privateKey.getIdentifier(), digest);
        } catch (ApiException ex) {
            throw new SignatureException("Signing request failed", ex);
        }
    }

    @Override
    protected boolean engineVerify(final byte[] sigBytes) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    protected void engineSetParameter(final String param, final Object value)
            throws InvalidParameterException {
        throw new InvalidParameterException("parameters not supported");
    }

    @Deprecated
    @Override
    protected Object engineGetParameter(final String param) throws InvalidParameterException {
        throw new InvalidParameterException("parameters not supported");
    }

    // hashing support

    private static final Function<byte[], Digest> SHA256 = hash -> Digest.newBuilder()
            .setSha256(ByteString.copyFrom(hash))
            .build();
    /**
     * ByteString.copyFrom copies the array, so the Digest does not share memory with the hash
     * array.
     */
    private static final Function<byte[], Digest> SHA384 = hash -> Digest.newBuilder()
            .setSha384(ByteString.copyFrom(hash))
            .build();
    private static final Function<byte[], Digest> SHA512 = hash -> Digest.newBuilder()
            .setSha512(ByteString.copyFrom(hash))
            .build();

    /**
     * A signature which hashes data using SHA-256.
     */
    public static class WithSHA256 extends GoogleKmsSignature {
        /**
         * Creates a signature with SHA-256 hashing.
         */
        public WithSHA256() {
            // The algorithm name and the Digest function must name the same hash, or KMS receives
            // the hash in a field that does not match its length.
            super("SHA-256", SHA256);
        }
    }

    /**
     * A signature which hashes data using SHA-384.
     */
    public static class WithSHA384 extends GoogleKmsSignature {
        /**
         * Creates a signature with SHA-384 hashing.
         */
        public WithSHA384() {
            super("SHA-384", SHA384);
        }
    }

    /**
     * A signature which hashes data using SHA-512.
     */
    public static class WithSHA512 extends GoogleKmsSignature {
        /**
         * Creates a signature with SHA-512 hashing.
         */
        public WithSHA512() {
            super("SHA-512", SHA512);
        }
    }

    /**
     * Signature for working with RSASSA-PSS signatures.
     */
    public static class RSAPSS extends SignatureSpi {

        /**
         * Null until engineSetParameter(AlgorithmParameterSpec) accepts PSS parameters; until then
         * every forwarding method is stopped by Reject.rejectStateIfTrue.
         */
        private GoogleKmsSignature signature;

        @Override
        protected void engineInitVerify(PublicKey publicKey) {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            // The delegate throws UnsupportedOperationException, so PSS verification is not
            // available here either.
            signature.engineInitVerify(publicKey);
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            // The delegate's key check applies here as well, so only a GoogleKmsPrivateKey is
            // accepted.
            signature.engineInitSign(privateKey);
        }

        @Override
        protected void engineUpdate(byte b) {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            signature.engineUpdate(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            signature.engineUpdate(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            return signature.engineSign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            return signature.engineVerify(sigBytes);
        }

        @Override
        protected void engineSetParameter(String param, Object value)
                throws InvalidParameterException {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            // The delegate rejects every string parameter with InvalidParameterException.
            signature.engineSetParameter(param, value);
        }

        @Override
        protected Object engineGetParameter(String param) throws InvalidParameterException {
            Reject.rejectStateIfTrue(signature == null, "PSS parameters have not been set");
            return signature.engineGetParameter(param);
        }

        @Override
        protected void engineSetParameter(AlgorithmParameterSpec params)
                throws InvalidAlgorithmParameterException {
            // only support a PSSParameterSpec with MGF1
            if (!(params instanceof PSSParameterSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "Only PSSParameterSpec supported");
            }
            final PSSParameterSpec pssParams = (PSSParameterSpec) params;
            // Any mask generation function other than MGF1 is refused before its parameters are
            // read.
            if (!"MGF1".equals(pssParams.getMGFAlgorithm())) {
                throw new InvalidAlgorithmParameterException(
                        "Only MGF1 mask generation function supported");
            }
            // TRAILER_FIELD_BC is the value 1, the only trailer field accepted.
            if (pssParams.getTrailerField() != PSSParameterSpec.TRAILER_FIELD_BC) {
                throw new InvalidAlgorithmParameterException(
                        "Trailer field must be 1");
            }
            final MGF1ParameterSpec mgf1ParameterSpec =
                    (MGF1ParameterSpec) pssParams.getMGFParameters();
            final String digestAlgorithm = pssParams.getDigestAlgorithm();
            // The MGF1 hash must equal the message hash: SHA-256 with MGF1ParameterSpec.SHA256
            // passes, while SHA-256 with MGF1 over SHA-1 is rejected.
            if (!digestAlgorithm.equals(mgf1ParameterSpec.getDigestAlgorithm())) {
                throw new InvalidAlgorithmParameterException("MGF1 digest must match message digest");
            }

            final GoogleKmsSignature delegate;
            int expectedSaltLength;
            // The digest name picks both the delegate and the required salt length in bytes, which
            // equals that digest's output size.
            switch (digestAlgorithm) {
                case "SHA-256":
                    delegate = new WithSHA256();
                    expectedSaltLength = 32;
                    break;
                case "SHA-384":
                    delegate = new WithSHA384();
                    expectedSaltLength = 48;
                    break;
                case "SHA-512":
                    delegate = new WithSHA512();
                    expectedSaltLength = 64;
                    break;
                default:
                    throw new InvalidAlgorithmParameterException("Unknown message digest algorithm: "
                            + digestAlgorithm);
            }
            // For example, PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1) is
            // accepted, but the same spec with salt length 20 is rejected.
            if (pssParams.getSaltLength() != expectedSaltLength) {
                throw new InvalidAlgorithmParameterException("Salt length must match digest output size");
            }
            // The delegate is stored only after every check passes, so a rejected spec leaves the
            // previous delegate, or null, in place. A new spec brings a fresh delegate with no key
            // or hashed data, so signing must be initialized again.
            signature = delegate;
        }
    }
}
