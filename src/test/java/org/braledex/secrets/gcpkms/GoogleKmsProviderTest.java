/*
 * Tests the JCA side: GoogleKmsProvider signs with private keys from a GoogleKmsSecretStore. Each
 * signature must check out with the platform's own verifier and the store's public key. Setup
 * registers the provider, creates RSA PKCS#1, EC P-256 and RSA-PSS signing keys in a StandInKms,
 * and maps one purpose to each. The other tests check what the signer refuses: verification, keys
 * it does not hold, a digest other than the key's, and PSS parameters other than SHA-256 with a
 * 32-byte salt and trailer 1.
 */
package org.braledex.secrets.gcpkms;

import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.EC_SIGN_P256_SHA256;
import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_2048_SHA256;
import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PSS_2048_SHA256;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Map;

import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.kms.StandInKms;

class GoogleKmsProviderTest {
    private static final Purpose<CryptoKey> RSA = new Purpose<>("rsa", CryptoKey.class);
    private static final Purpose<CryptoKey> EC = new Purpose<>("ec", CryptoKey.class);
    private static final Purpose<CryptoKey> PSS = new Purpose<>("pss", CryptoKey.class);
    /**
     * SHA-256 for the digest and MGF1, a 32-byte salt and trailer field 1 are the PSS settings
     * that the parameter test contrasts each rejected spec with.
     */
    private static final PSSParameterSpec PSS_SHA256 =
            new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
    private static final byte[] DATA = "data to sign".getBytes(UTF_8);

    private StandInKms kms;
    private GoogleKmsSecretStore store;

    @BeforeEach
    void setUp() throws Exception {
        // This runs before every test, and for a provider already installed under that name,
        // addProvider returns -1 and changes nothing.
        Security.addProvider(new GoogleKmsProvider());
        kms = new StandInKms(StandInStores.TOKEN);
        kms.createKey(StandInStores.KEY_RING.toString(), "rsa", RSA_SIGN_PKCS1_2048_SHA256);
        kms.createKey(StandInStores.KEY_RING.toString(), "ec", EC_SIGN_P256_SHA256);
        kms.createKey(StandInStores.KEY_RING.toString(), "pss", RSA_SIGN_PSS_2048_SHA256);
        store = StandInStores.store(kms, Map.of(RSA, "rsa", EC, "ec", PSS, "pss"));
    }

    @AfterEach
    void tearDown() {
        store.shutdown();
        kms.close();
    }

    @Test
    void signaturesMadeInKmsVerifyWithTheStoresPublicKey() throws Exception {
        // RSA uses no provider name, so it relies on delayed provider selection to reach
        // GoogleKmsProvider with the KMS private key. EC names the provider outright.
        assertVerifies(RSA, Signature.getInstance("SHA256WithRSA"), Signature.getInstance("SHA256withRSA"));
        assertVerifies(EC, Signature.getInstance("SHA256WithECDSA", GoogleKmsProvider.NAME),
                Signature.getInstance("SHA256withECDSA"));

        // PSS needs its parameters set on both sides, so that the verifier checks the same scheme
        // the signer used.
        final Signature pss = Signature.getInstance("RSASSA-PSS", GoogleKmsProvider.NAME);
        pss.setParameter(PSS_SHA256);
        final Signature verifier = Signature.getInstance("RSASSA-PSS");
        verifier.setParameter(PSS_SHA256);
        assertVerifies(PSS, pss, verifier);
    }

    @Test
    void signatureRefusesWhatItCannotDo() throws Exception {
        final CryptoKey rsa = store.getActive(RSA).getOrThrow();
        final Signature signature = Signature.getInstance("SHA256WithRSA", GoogleKmsProvider.NAME);
        // The provider only signs, so initVerify on a signer obtained by its name fails even with
        // the right public key.
        assertThrows(UnsupportedOperationException.class,
                () -> signature.initVerify(rsa.getPublicKey().orElseThrow()));
        // engineSign on a fresh instance with no key fails as a SignatureException.
        assertThrows(SignatureException.class, () -> new GoogleKmsSignature.WithSHA256().engineSign());
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // An ordinary in-memory RSA private key is refused at initSign with InvalidKeyException.
        assertThrows(InvalidKeyException.class,
                () -> signature.initSign(generator.generateKeyPair().getPrivate()));

        // SHA-512 takes the key at initSign, but sign fails because the key's KMS algorithm fixes
        // SHA-256, so the mismatch shows up only when signing.
        final Signature wrongDigest = Signature.getInstance("SHA512WithRSA", GoogleKmsProvider.NAME);
        wrongDigest.initSign(rsa.reveal(key -> (PrivateKey) key));
        wrongDigest.update(DATA);
        assertThrows(SignatureException.class, wrongDigest::sign);
    }

    @Test
    void pssAcceptsOnlyParametersThatKmsUses() throws Exception {
        final Signature pss = Signature.getInstance("RSASSA-PSS", GoogleKmsProvider.NAME);
        final PrivateKey key = store.getActive(PSS).getOrThrow().reveal(k -> (PrivateKey) k);
        // initSign before setParameter throws IllegalStateException, so PSS parameters must be set
        // first.
        assertThrows(IllegalStateException.class, () -> pss.initSign(key));
        // Each spec is refused: a bare MGF1 spec instead of a PSS spec, salt 20, MGF1 with
        // SHA-384, trailer 2, and SHA-1 with salt 20.
        for (AlgorithmParameterSpec spec : new AlgorithmParameterSpec[] {
            MGF1ParameterSpec.SHA256,
            new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 20, 1),
            new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA384, 32, 1),
            new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 2),
            new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1)}) {
            assertThrows(InvalidAlgorithmParameterException.class, () -> pss.setParameter(spec),
                    spec.toString());
        }
    }

    /**
     * Signs DATA with the purpose's active key, verifies it with the store's public key, and names
     * the purpose in any failure message.
     */
    private void assertVerifies(final Purpose<CryptoKey> purpose, final Signature signer,
            final Signature verifier) throws Exception {
        final CryptoKey key = store.getActive(purpose).getOrThrow();
        signer.initSign(key.reveal(k -> (PrivateKey) k));
        signer.update(DATA);
        verifier.initVerify(key.getPublicKey().orElseThrow());
        verifier.update(DATA);
        assertTrue(verifier.verify(signer.sign()), purpose.toString());
    }
}
