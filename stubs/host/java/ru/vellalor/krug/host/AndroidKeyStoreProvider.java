/*
 * Stand-in for the device's Android Keystore (stubs/): Robolectric has no AndroidKeyStore provider.
 * A JCA provider named AndroidKeyStore whose AES KeyGenerator takes a KeyGenParameterSpec, makes a
 * key under its alias and keeps it for the process, and whose KeyStore finds it there. The host
 * (the start, the tests) installs it before MainActivity is created, as Android does at process
 * start.
 */
package ru.vellalor.krug.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is needed");
            }
            // Only the alias and key size are used from the spec. Its purposes, block modes,
            // paddings and authentication rules are ignored here, while the Android Keystore
            // enforces them when the key is used.
            spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                // With no size in the spec, this falls back to 256 bits, whereas the Android
                // Keystore makes 128-bit AES keys by default.
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
                if (random == null) generator.init(size);
                else generator.init(size, random);
                // This SunJCE key returns its bytes from getEncoded, while an Android Keystore key
                // returns null.
                SecretKey key = generator.generateKey();
                keys.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * The Android Keystore imports keys given with a KeyProtection through setEntry; this stub
         * refuses every import.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the KeyGenerator");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are made by the KeyGenerator");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("No certificates here");
        }

        @Override public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override public int engineSize() {
            return keys.size();
        }

        @Override public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Keys never leave the keystore");
        }

        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
