/*
 * Makes JSON requests to the server using the WebView's cookies as the session, and uses them to
 * verify and decline an incoming call. request sends the stored cookies and, for a POST body,
 * first fetches a CSRF token. It writes any Set-Cookie back into CookieManager and parses a JSON
 * reply of at most 64 KiB. decline reruns incoming's checks first, so a call is ended only while
 * it is still an incoming, ringing call for the same signed-in owner.
 */
package ru.vellalor.krug;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class CallApi {
  private static final String ORIGIN = "https://krug.example";

  private static JSONObject request(String path, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
    // Redirects are not followed, so a 3xx reply fails the status check below.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(4000);
    try {
      String session = CookieManager.getInstance().getCookie(ORIGIN);
      // Without session cookies it throws before any request is sent.
      if (session == null || session.isEmpty()) throw new IllegalStateException("No session");
      connection.setRequestProperty("Cookie", session);
      connection.setRequestProperty("Accept", "application/json");
      if (body != null) {
        // POST requests need a CSRF token and the cookies refreshed by fetching it.
        String token = request("/api/csrf", null).getString("token");
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(ORIGIN));
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-CSRF-TOKEN", token);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = connection.getResponseCode();
      // Cookies are stored before the status check, so even a failed response updates the session.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
        for (String cookie : header.getValue())
          CookieManager.getInstance().setCookie(ORIGIN, cookie);
      }
      if (code != 200) throw new IllegalStateException("Call unavailable");
      try (InputStream in = connection.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
          // Caps the body at 65536 bytes. With 63 KiB already buffered, a further 4 KiB read
          // throws.
          if (out.size() + read > 64 * 1024) throw new IllegalStateException("Oversized response");
          out.write(buffer, 0, read);
        }
        return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
      }
    } finally {
      connection.disconnect();
    }
  }

  static JSONObject incoming(String callId, String owner) throws Exception {
    // Throws if the signed-in user's id differs from the notification's owner.
    if (!owner.equals(request("/api/me", null).optString("id")))
      throw new IllegalStateException("Owner changed");
    JSONObject call =
        request(
            "/api/voice/calls/" + callId + "?clientId=" + UUID.randomUUID(),
            null);
    // Only an incoming call whose state is "ringing" is returned.
    if (!call.optBoolean("incoming") || !"ringing".equals(call.optString("state")))
      throw new IllegalStateException("Call ended");
    return call;
  }

  static void decline(String callId, String owner) throws Exception {
    // The result is discarded; the call is made only for its checks, which throw on failure.
    incoming(callId, owner);
    request(
        "/api/voice/calls/" + callId + "/end",
        new JSONObject().put("clientId", UUID.randomUUID().toString()));
  }
}
