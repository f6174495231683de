/*
 * Saves a server media file to a location the user picks. start() checks the URL, remembers the
 * request and its cookie, and opens the system create-document picker with a cleaned file name.
 * chosen() receives the picked Uri and copies the HTTP response into it on a new thread. Results
 * go to the activity through downloadResult as "saved", "cancelled" or "error". While pendingId is
 * set, a second download is refused.
 */
package ru.vellalor.krug;

import android.net.Uri;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Downloads {
    private final MainActivity activity;
    private final ActivityResultLauncher<String> picker;
    private String pendingId;
    private String url;
    private String cookie;

    Downloads(MainActivity activity) {
        this.activity = activity;
        // Activity result launchers must be registered before the activity starts, hence the
        // constructor.
        picker = activity.registerForActivityResult(
                new ActivityResultContracts.CreateDocument("application/octet-stream"),
                this::chosen
        );
    }

    void start(JSONObject payload) {
        String id = payload.optString("id");
        String file = payload.optString("url");
        Uri source = Uri.parse(file);
        String path = source.getPath();
        // Accepted only when nothing is pending and the URL is HTTPS to the fixed host on the
        // default port, without user info, with a path of /media/ plus 36 hex digits or dashes.
        boolean trusted = pendingId == null
                && "https".equals(source.getScheme())
                && "vellalor.ru".equals(source.getHost())
                && source.getUserInfo() == null
                && (source.getPort() == -1 || source.getPort() == 443)
                && path != null
                && path.matches("/media/[a-fA-F0-9-]{36}");
        if (!trusted) {
            activity.downloadResult(id, "error");
            return;
        }
        pendingId = id;
        url = file;
        cookie = CookieManager.getInstance().getCookie(file);
        // Characters not allowed in file names and control characters become "_"; a blank name
        // falls back to the default, and long names are cut to 160 characters.
        String name = payload.optString("name", "Файл")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (name.trim().isEmpty()) {
            name = "Файл";
        }
        if (name.length() > 160) {
            name = name.substring(0, 160);
        }
        picker.launch(name);
    }

    private void chosen(Uri target) {
        // Local copies for the thread, because the fields are reset on the UI thread when it
        // finishes.
        String id = pendingId;
        String address = url;
        String session = cookie;
        if (id == null) {
            return;
        }
        // A null Uri means the picker was closed without a choice.
        if (target == null) {
            pendingId = null;
            cookie = null;
            activity.downloadResult(id, "cancelled");
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                // Redirects are not followed, so any status other than 200, a redirect included,
                // ends as "error".
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                if (session != null) {
                    connection.setRequestProperty("Cookie", session);
                }
                if (connection.getResponseCode() != 200) {
                    throw new IOException("Media unavailable");
                }
                try (
                        InputStream input = connection.getInputStream();
                        OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")
                ) {
                    if (output == null) {
                        throw new IOException("No output");
                    }
                    byte[] buffer = new byte[65_536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                activity.runOnUiThread(() -> {
                    pendingId = null;
                    cookie = null;
                    activity.downloadResult(id, "saved");
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    pendingId = null;
                    cookie = null;
                    activity.downloadResult(id, "error");
                });
            } catch (Error error) {
                // Errors are reported like exceptions and then rethrown.
                activity.runOnUiThread(() -> {
                    pendingId = null;
                    cookie = null;
                    activity.downloadResult(id, "error");
                });
                throw error;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "krug-download").start();
    }
}
