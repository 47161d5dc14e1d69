/*
 * Registers Signature entries for a JCA provider named "GoogleKMS", mapping each algorithm name to
 * a GoogleKmsSignature nested class by class name. Each algorithm also gets a SupportedKeyClasses
 * attribute naming GoogleKmsPrivateKey. The JCA instantiates the named class when
 * Signature.getInstance asks this provider for that algorithm.
 */
package org.braledex.secrets.gcpkms;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Provider for signature implementations delegating to Google KMS.
 */
public class GoogleKmsProvider extends Provider {
    private static final long serialVersionUID = 1L;

    /** The name of the provider. */
    public static final String NAME = "GoogleKMS";

    /** Creates a {@link GoogleKmsProvider}. */
    public GoogleKmsProvider() {
        super(NAME, 1.0, "BraleDex Google KMS provider");
        // Provider.put checks a putProviderProperty permission when a security manager is
        // installed, so the entries are added inside a privileged block.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                put("Signature.SHA256WithRSA", GoogleKmsSignature.WithSHA256.class.getName());
                // The SupportedKeyClasses attribute lets the JCA offer this provider only for keys
                // of the listed class when it picks a provider by key.
                put("Signature.SHA256WithRSA SupportedKeyClasses", GoogleKmsPrivateKey.class.getName());
                put("Signature.SHA512WithRSA", GoogleKmsSignature.WithSHA512.class.getName());
                put("Signature.SHA512WithRSA SupportedKeyClasses", GoogleKmsPrivateKey.class.getName());
                put("Signature.RSASSA-PSS", GoogleKmsSignature.RSAPSS.class.getName());
                put("Signature.RSASSA-PSS SupportedKeyClasses", GoogleKmsPrivateKey.class.getName());
                // Several names share a class: the MGF1 and ECDSA names map to the same classes as
                // the plain RSA names with the same hash.
                put("Signature.SHA256WithRSAAndMGF1", GoogleKmsSignature.WithSHA256.class.getName());
                put("Signature.SHA256WithRSAAndMGF1 SupportedKeyClasses", GoogleKmsPrivateKey.class.getName());
                put("Signature.SHA512WithRSAAndMGF1", GoogleKmsSignature.WithSHA512.class.getName());
                put("Signature.SHA512WithRSAAndMGF1 SupportedKeyClasses", GoogleKmsPrivateKey.class.getName());
                put("Signature.SHA256WithECDSA", GoogleKmsSignature.WithSHA256.class.getName());
                put("Signature.SHA256WithECDSA SupportedKeyClasses", GoogleKmsPrivateKey.class.getName());
                put("Signature.SHA384WithECDSA", GoogleKmsSignature.WithSHA384.class.getName());
                put("Signature.SHA384WithECDSA SupportedKeyClasses", GoogleKmsPrivateKey.class.getName());
                return null;
            }
        });
    }
}
