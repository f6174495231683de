/*
 * Keeps one pending browser sign-in request in private SharedPreferences, encrypted with an
 * AES-GCM key held in the Android Keystore. save validates and encrypts a request, and read
 * decrypts and re-validates it. Any failure at either step wipes the stored entry, so an invalid
 * or expired request is never returned. requestId pulls the id out of the return deep link, or
 * returns an empty string.
 */
package ru.vellalor.krug;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class BrowserAuth {
  /**
   * Keystore alias of the AES key.
   */
  private static final String KEY = "krug.browser-auth.v1";
  private final SharedPreferences prefs;

  BrowserAuth(Context context) {
    prefs = context.getSharedPreferences("browser-auth", Context.MODE_PRIVATE);
  }

  static boolean validId(String value) {
    // Only lowercase hex in 8-4-4-4-12 UUID layout passes; uppercase is rejected.
    return value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
  }

  static String requestId(Uri uri) {
    if (uri == null
        || !uri.isHierarchical()
        || !"krug".equals(uri.getScheme())
        || !"auth".equals(uri.getHost())
        || !"/return".equals(uri.getPath())
        || uri.getPort() != -1
        || uri.getUserInfo() != null
        || uri.getFragment() != null) return "";
    try {
      // There must be exactly one query parameter, named id and given once, so ?id=a&id=b is
      // rejected. Any runtime error while parsing yields an empty string.
      if (!uri.getQueryParameterNames().equals(Collections.singleton("id"))
          || uri.getQueryParameters("id").size() != 1) return "";
      String requestId = uri.getQueryParameter("id");
      return validId(requestId) ? requestId : "";
    } catch (RuntimeException exception) {
      return "";
    }
  }

  static boolean valid(JSONObject request) {
    if (request == null
        || !validId(request.optString("id"))
        || !request.optString("verifier").matches("[a-f0-9]{64}")
        || !request.optString("consentToken").matches("[a-f0-9]{64}")) return false;
    try {
      // The expiry must be an ISO-8601 instant between now and 310000 ms ahead. One two minutes
      // ahead passes, while one six minutes ahead or already past fails. Since read re-checks
      // this, a stored request goes stale on its own.
      long ttl = Instant.parse(request.optString("expires")).toEpochMilli() - System.currentTimeMillis();
      return ttl > 0 && ttl <= 310_000;
    } catch (RuntimeException exception) {
      return false;
    }
  }

  private SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // Reuses the existing key. Otherwise it generates a GCM key with no padding under the same
    // alias.
    if (keyStore.containsAlias(KEY)) return (SecretKey) keyStore.getKey(KEY, null);
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
    return generator.generateKey();
  }

  void save(JSONObject request) {
    if (!valid(request)) {
      clear();
      return;
    }
    try {
      // Only these four fields are copied, so extra fields on the input are not stored.
      JSONObject storedValue =
          new JSONObject()
              .put("id", request.getString("id"))
              .put("verifier", request.getString("verifier"))
              .put("consentToken", request.getString("consentToken"))
              .put("expires", request.getString("expires"));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the cipher generates one, which is saved next to the ciphertext.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] encrypted =
          cipher.doFinal(storedValue.toString().getBytes(StandardCharsets.UTF_8));
      prefs
          .edit()
          .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .putString("request", Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .commit();
    } catch (Exception exception) {
      clear();
    }
  }

  JSONObject read() {
    try {
      if (!prefs.contains("request")) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag makes altered ciphertext or IV fail in doFinal, which lands in the catch
      // and clears storage.
      cipher.init(
          Cipher.DECRYPT_MODE,
          key(),
          new GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
      byte[] decrypted = cipher.doFinal(
          Base64.decode(prefs.getString("request", ""), Base64.NO_WRAP));
      JSONObject request = new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
      if (valid(request)) return request;
    } catch (Exception ignored) {}
    // Reached after any decrypt or parse error or a failed validation. An absent entry returns
    // earlier without clearing.
    clear();
    return null;
  }

  void clear() {
    // Removes every key in this preferences file, both the IV and the request.
    prefs.edit().clear().commit();
  }
}
