/*
 * Each shadow replaces one piece of the platform. Recording appends to public lists before
 * delegating to ShadowWebView, and Host reads those lists by index. Compat keeps listeners in a
 * static map by name, which Host.post reads. Feature reports only the web-message-listener feature
 * as supported, so the app takes the listener path. The map is static, so a registration lasts
 * until another one with the same name replaces it.
 */
package ru.vellalor.krug.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric shadows that stand for the system WebView, which has no Chromium here: the bridge
 * listener that the app registers is kept for the host to post the page's messages to, every
 * script that the app evaluates and every URL it loads is recorded, and a file chooser's result is
 * read as the WebView reads it.
 */
public final class SystemWebView {
    private SystemWebView() {
    }

    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        /**
         * Kept in call order; Host reads both lists with its own counters and never clears them.
         */
        public final List<String> scripts = new ArrayList<>();
        public final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so ShadowWebView's own bookkeeping for the call still
            // happens.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loads.add(url);
            super.loadUrl(url);
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        /** The WebView's reading of the chooser's result: the picked files, or null. */
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // A result other than OK, missing data or data without a URI all read as null; only
            // the single data URI is returned, and clip data is ignored.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
            return new Uri[] {data.getData()};
        }
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class Compat {
        public static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();

        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                                                 WebViewCompat.WebMessageListener listener) {
            // The view and allowed origins are ignored; a second listener under the same name
            // replaces the first.
            listeners.put(name, listener);
        }
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reads as unsupported.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }
}
