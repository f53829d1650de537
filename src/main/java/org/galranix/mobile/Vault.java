/*
 * Stores one session token in SharedPreferences, encrypted with AES-GCM under a key that is held
 * in the Android Keystore and created on first use. The context string is bound as associated
 * data, so get must receive the same context that set used or decryption fails. clear removes the
 * stored entry but leaves the key in place.
 */
package org.galranix.mobile;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private static final String ALIAS = "galranix.session.v1";
    private final SharedPreferences prefs;
    Vault(SharedPreferences prefs) { this.prefs = prefs; }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reuses the existing key so earlier values stay decryptable; a new key is generated only
        // when the alias is missing.
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    void set(String token, String context) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher picks one, and it is stored next to the ciphertext for
        // get.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, and a false result becomes an exception so a failed save is
        // not silent.
        if (!prefs.edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("session", Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                .commit()) throw new IllegalStateException();
    }

    String get(String context) throws Exception {
        // An empty string means no session has been stored.
        if (!prefs.contains("session")) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag length is used; a different context or altered stored data makes doFinal
        // throw rather than return text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(prefs.getString("session", ""), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
    void clear() { prefs.edit().remove("iv").remove("session").commit(); }
}
