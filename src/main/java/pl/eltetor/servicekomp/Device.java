/*
 * Keeps a device token encrypted per panel URL and posts multipart requests to that panel. save
 * encrypts the token with AES-GCM under an Android Keystore key and uses the URL as associated
 * data, so read with a different URL fails authentication instead of returning the token. send
 * accepts only a base equal to its Panel.parse form and uploads fields and JPEG photos. It refuses
 * redirects, caps the response size, and turns non-200 replies or an "error" key into Failure.
 */
package pl.eltetor.servicekomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Device {
  static final String VERSION = "2.5.2";
  private final SharedPreferences preferences;

  Device(Context c) { preferences = c.getSharedPreferences("service", Context.MODE_PRIVATE); }

  String url() { return Panel.parse(preferences.getString("url", null)); }

  /**
   * The key is made once under a fixed alias for GCM without padding, and later calls load it from
   * the Keystore.
   */
  private SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias("servicekomp-v2")) return (SecretKey) ks.getKey("servicekomp-v2", null);
    KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    g.init(new KeyGenParameterSpec.Builder("servicekomp-v2",
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return g.generateKey();
  }

  void save(String url, String device) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, key());
    // The URL is bound as associated data, so the ciphertext decrypts only with the same URL.
    c.updateAAD(url.getBytes(StandardCharsets.UTF_8));
    // The IV comes from the cipher at init. It is stored beside the ciphertext because read needs
    // both.
    String iv = Base64.encodeToString(c.getIV(), Base64.NO_WRAP);
    String encrypted = Base64.encodeToString(c.doFinal(device.getBytes(StandardCharsets.UTF_8)),
        Base64.NO_WRAP);
    // commit writes synchronously. A false result is turned into an IOException so the caller
    // knows nothing was saved.
    if (!preferences.edit().putString("url", url).putString("iv", iv)
        .putString("device", encrypted).commit()) throw new IOException();
  }

  /**
   * Returns null when nothing was saved. A URL or IV that does not match makes doFinal throw, with
   * the 128-bit tag checked.
   */
  String read(String url) throws Exception {
    if (!preferences.contains("device")) return null;
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
        Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
    c.updateAAD(url.getBytes(StandardCharsets.UTF_8));
    return new String(c.doFinal(Base64.decode(preferences.getString("device", ""),
      Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  /**
   * Only the token and IV are removed, so url() still returns the saved panel address.
   */
  void logout() { preferences.edit().remove("iv").remove("device").commit(); }

  static JSONObject send(String base, String action, String device,
      Map<String, String> fields, List<byte[]> photos, boolean polish) throws Exception {
    // Rejects a null base or any base that Panel.parse would change.
    if (base == null || !base.equals(Panel.parse(base))) throw new IOException();
    HttpURLConnection c = (HttpURLConnection) new URL(base + "/mobile/" + action).openConnection();
    c.setConnectTimeout(12000);
    c.setReadTimeout(45000);
    c.setUseCaches(false);
    // Redirects are not followed, and 3xx codes are rejected below, so the token header is sent
    // only to the checked base.
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("X-ServiceKomp-Version", VERSION);
    c.setRequestProperty("X-ServiceKomp-Language", polish ? "pl" : "en");
    if (device != null) c.setRequestProperty("X-ServiceKomp-Device", device);
    String boundary = "sk" + UUID.randomUUID();
    c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try {
      try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
        // Names go through writeBytes, which keeps only the low byte of each char, so they must be
        // ASCII. Values are encoded as UTF-8.
        for (Map.Entry<String, String> e : fields.entrySet()) {
          out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" +
            e.getKey() + "\"\r\n\r\n");
          out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
          out.writeBytes("\r\n");
        }
        int index = 0;
        for (byte[] photo : photos) {
          index++;
          // Photos are sent in list order as photo1.jpg, photo2.jpg and so on, all under one array
          // field name.
          out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"intake_photos[]\"; filename=\"photo" + index + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
          out.write(photo);
          out.writeBytes("\r\n");
        }
        out.writeBytes("--" + boundary + "--\r\n");
      }
      int code = c.getResponseCode();
      if (code >= 300 && code < 400) throw new IOException();
      // From 400 up the error body is read so the server's JSON message can be reported. A missing
      // stream is an IOException.
      try (InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
        if (stream == null) throw new IOException();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) {
          bytes.write(buffer, 0, n);
          // The check runs after each chunk of up to 8192 bytes. The body is dropped once it
          // passes 4,000,000 bytes.
          if (bytes.size() > 4_000_000) throw new IOException();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // For example, a 500 reply without an "error" key throws Failure(500, "HTTP 500"). A 200
        // reply that has an "error" key also fails.
        if (code != 200 || json.has("error")) throw new Failure(code, json.optString("error", "HTTP " + code));
        return json;
      }
    } finally {
      c.disconnect();
    }
  }

  /**
   * Carries the HTTP status beside the message so callers can tell server replies from transport
   * errors.
   */
  static class Failure extends IOException { final int code; Failure(int code, String message) {
    super(message); this.code = code; } }
}
