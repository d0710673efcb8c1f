// Stand-in for the device's Android Keystore (Robolectric has none): keeps the keys the app generates in memory.
package com.velreria.marhabarewards;

import android.security.keystore.KeyGenParameterSpec;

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
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Registered under the name "AndroidKeyStore", so JCA lookups for that keystore type and for AES
 * key generation from this provider resolve to the two nested classes. The JCA creates those
 * classes by reflection from the names put below, so they must stay public with no-argument
 * constructors.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    /**
     * Static and shared by Generator and Store, so a key generated through one is read through any
     * KeyStore instance, and it survives across tests in the same JVM until deleted.
     */
    static final Map<String, Key> keys = new HashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "keys in memory");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    static void install() {
        // Adds the provider only when none of that name exists, so repeated calls are harmless.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Makes an AES key and stores it under the alias of the KeyGenParameterSpec it was set up with. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Any spec other than KeyGenParameterSpec fails here with ClassCastException.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        /**
         * Leaves alias as it was, so a key made without a spec is stored under the previous alias,
         * or under null.
         */
        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // The key material comes from the JDK's SunJCE provider at its default AES size.
                SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
                keys.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Reads the generated keys by alias. */
    public static final class Store extends KeyStoreSpi {
        /**
         * Passwords are ignored; an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing, so load(null) succeeds and the keys exist only in the map.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
