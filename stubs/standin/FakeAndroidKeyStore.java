/*
 * One static map backs every store and generator of this provider: generating a key with an
 * aliased spec files it there, and the store reads, lists and deletes from that map.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-memory stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric
 * does not provide. Enough for androidx.security MasterKeys + EncryptedSharedPreferences (Tink):
 * KeyStore "AndroidKeyStore" (holds secret keys by alias) and KeyGenerator "AES" (initialised
 * with an android.security.keystore.KeyGenParameterSpec, stores the key under its alias, as the
 * real one does). The keys are plain AES SecretKeySpecs, so Cipher "AES/GCM/NoPadding" comes from
 * the JDK's SunJCE provider. The spec is read reflectively so that the provider keeps working if
 * it was registered from another Robolectric sandbox's class loader.
 */
public final class FakeAndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Lives in memory only and holds raw AES keys that can be exported, unlike Android's keystore,
     * which persists its keys and keeps their bytes out of reach.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public FakeAndroidKeyStore() {
        super(NAME, "1.0", "in-memory AndroidKeyStore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Idempotent; call before MasterKeys/EncryptedSharedPreferences are used. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new FakeAndroidKeyStore());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        @Override protected void engineInit(int keysize, SecureRandom r) { bits = keysize; engineInit(r); }
        /**
         * Reads only the alias and the key size; the purposes, block modes and paddings that
         * Android enforces are ignored.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            try { // android.security.keystore.KeyGenParameterSpec
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("expected a KeyGenParameterSpec, got " + spec, e);
            }
            engineInit(r);
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }
}
