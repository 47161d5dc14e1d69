/*
 * Runs the whole chain against a StandInKms and prints the results. It creates a symmetric key and
 * an RSA signing key, and builds a GoogleKmsSecretStore that maps three purposes to them. It
 * encrypts the command-line text with the active symmetric key and decodes the Base64 result back
 * through GoogleKmsEncryptedPropertyFormat. It then signs the text through the JCA with
 * GoogleKmsProvider and verifies the signature with the platform's own verifier. The store is shut
 * down inside the try, before the KMS is closed.
 */
package org.braledex.secrets.gcpkms;

import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.GOOGLE_SYMMETRIC_ENCRYPTION;
import static com.google.cloud.kms.v1.CryptoKeyVersion.CryptoKeyVersionAlgorithm.RSA_SIGN_PKCS1_2048_SHA256;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;

import stubs.kms.StandInKms;

/**
 * The README's example: encrypts the text given on the command line, decodes it as a property
 * value, then signs it through GoogleKmsProvider, all against the stand-in KMS.
 */
public final class Example {
    private Example() {
    }

    /**
     * Runs the example.
     *
     * @param args the text to encrypt and sign
     * @throws Exception if a step fails
     */
    public static void main(final String[] args) throws Exception {
        // The arguments are joined with single spaces, so running with no arguments gives zero
        // bytes of text.
        final byte[] text = String.join(" ", args).getBytes(UTF_8);
        final Purpose<CryptoKey> encryption = new Purpose<>("encryption", CryptoKey.class);
        // Decryption gets its own purpose, typed DataDecryptionKey, on the same "config" key,
        // because the property format takes a purpose of that type.
        final Purpose<DataDecryptionKey> decryption = new Purpose<>("decryption", DataDecryptionKey.class);
        final Purpose<CryptoKey> signing = new Purpose<>("signing", CryptoKey.class);

        try (StandInKms kms = new StandInKms(StandInStores.TOKEN)) {
            kms.createKey(StandInStores.KEY_RING.toString(), "config", GOOGLE_SYMMETRIC_ENCRYPTION);
            kms.createKey(StandInStores.KEY_RING.toString(), "signing", RSA_SIGN_PKCS1_2048_SHA256);
            // The credentials send the token the KMS was started with, so its requests are
            // accepted.
            final GoogleKmsSecretStore store = StandInStores.store(StandInStores.client(kms,
                    new SecretsApiBearerTokenCredentials(() -> StandInStores.secret(StandInStores.TOKEN))),
                    Map.of(encryption, "config", decryption, "config", signing, "signing"));

            // The key is reached only inside reveal, where the cast to GoogleKmsSecretKey gives
            // access to encrypt. The ciphertext is Base64 encoded because decode takes a string.
            final String value = Base64.getEncoder().encodeToString(store.getActive(encryption)
                    .getOrThrow().reveal(key -> ((GoogleKmsSecretKey) key).encrypt(text)));
            System.out.println("decoded: " + new GoogleKmsEncryptedPropertyFormat(store, decryption)
                    .decode(value).build(new Purpose<>("property", GenericSecret.class))
                    .revealAsUtf8(String::new));

            // Adding the provider lets getInstance without a provider name reach it, since the JCA
            // picks the provider at initSign, once the key is known.
            Security.addProvider(new GoogleKmsProvider());
            final CryptoKey key = store.getActive(signing).getOrThrow();
            final Signature signer = Signature.getInstance("SHA256WithRSA");
            signer.initSign(key.reveal(k -> (PrivateKey) k));
            signer.update(text);
            final Signature verifier = Signature.getInstance("SHA256withRSA");
            // The verifier runs locally with the public key the store fetched, so true shows that
            // KMS signed with the matching private key.
            verifier.initVerify(key.getPublicKey().orElseThrow());
            verifier.update(text);
            System.out.println("signed with " + key.getStableId() + ", verifies: "
                    + verifier.verify(signer.sign()));
            // This runs before the try closes kms.
            store.shutdown();
        }
    }
}
