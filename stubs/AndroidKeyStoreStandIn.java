/*
 * AndroidKeyStoreStandIn: a stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA
 * provider), which the test host (Robolectric on a JDK) does not have. The launcher and the tests
 * install it, as the device would have it, before the app's DeviceKey asks for it.
 *
 * It offers what DeviceKey uses: KeyStore "AndroidKeyStore" (load(null), containsAlias,
 * getEntry(alias, null) as a PrivateKeyEntry, deleteEntry) and KeyPairGenerator "EC" initialized
 * with a KeyGenParameterSpec. Keys live in memory only, in ordinary JDK EC keys; nothing is
 * hardware-backed and the spec's purposes and digests are not enforced.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    /** The keystore's entries, shared by every KeyStore instance, as on a device. */
    private static final Map<String, KeyPair> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "stand-in for the Android Keystore (in memory)");
        // Services that build their SPIs directly, so no class is looked up by name.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** Adds the provider last, as Android does, unless an "AndroidKeyStore" provider is there already. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Makes key pairs for a KeyGenParameterSpec with the JDK's own EC generator. */
    static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve;

        @Override public void initialize(int keysize, SecureRandom random) {
            // Refused, as on a device, so a plain getInstance("EC") falls through to the JDK's.
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec spec) {
                alias = spec.getKeystoreAlias();
                curve = spec.getAlgorithmParameterSpec();
            } else if (params != null && params.getClass().getName().equals(KeyGenParameterSpec.class.getName())) {
                // The same class from another class loader (another Robolectric sandbox that met this
                // provider already installed): read it reflectively.
                try {
                    alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                    curve = (AlgorithmParameterSpec) params.getClass().getMethod("getAlgorithmParameterSpec").invoke(params);
                } catch (ReflectiveOperationException e) {
                    throw new InvalidAlgorithmParameterException("unreadable KeyGenParameterSpec", e);
                }
            } else {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            if (alias == null || curve == null) throw new InvalidAlgorithmParameterException("no alias or no curve");
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            try {
                KeyPairGenerator jdk = jdkGenerator();
                jdk.initialize(curve);
                KeyPair pair = jdk.generateKeyPair();
                ENTRIES.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("could not make an EC key pair", e);
            }
        }

        private static KeyPairGenerator jdkGenerator() throws Exception {
            for (Provider p : Security.getProviders("KeyPairGenerator.EC")) {
                if (!NAME.equals(p.getName())) return KeyPairGenerator.getInstance("EC", p);
            }
            throw new IllegalStateException("no EC key pair generator besides AndroidKeyStore");
        }
    }

    /** The KeyStore view of the shared entries: key entries only, each with one stand-in cert. */
    static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = ENTRIES.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                new Certificate[] {new PublicKeyCertificate(pair.getPublic())});
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("only a private key with its certificate can be stored");
            }
            ENTRIES.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys cannot be stored here");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries cannot be stored here");
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> e : ENTRIES.entrySet()) {
                if (e.getValue().getPublic().equals(cert.getPublicKey())) return e.getKey();
            }
            return null;
        }
    }

    /** Just a carrier for the public key, as DeviceKey reads it from entry.certificate.publicKey. */
    static final class PublicKeyCertificate extends Certificate {
        private static final long serialVersionUID = 1L;
        private final PublicKey key;
        PublicKeyCertificate(PublicKey key) { super("AndroidKeyStoreStandIn"); this.key = key; }
        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException("stand-in certificate"); }
        @Override public void verify(PublicKey k, String provider) { throw new UnsupportedOperationException("stand-in certificate"); }
        @Override public String toString() { return "stand-in certificate for " + key; }
    }
}
