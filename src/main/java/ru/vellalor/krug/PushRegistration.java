/*
 * Requests a push token from the RuStore client or FCM for the stored owner and reports it through
 * Result. The RuStore client is used when its store app is installed or installed this app. The
 * enabled, owner and provider values live in the push preferences that MessageNotifications reads.
 * Each enable(), disable() and dispose() increments generation, and callbacks run on the UI thread
 * to compare against it. A late token or error can therefore never reach Result after a newer
 * call.
 */
package ru.vellalor.krug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

import ru.rustore.sdk.pushclient.RuStorePushClient;

final class PushRegistration {
    interface Result {
        void token(String token, String provider);

        void error(String provider);
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Result result;
    // Bumped on every request, disable and dispose so stale token callbacks are ignored.
    private int generation;

    PushRegistration(Activity activity, Result result) {
        this.activity = activity;
        this.result = result;
        prefs = activity.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    boolean enabled() {
        // If enabled was never saved, this falls back to the FCM auto-init flag.
        return prefs.getBoolean("enabled", FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    static boolean useRuStore(boolean storeInstalled, String installer) {
        return storeInstalled || "ru.vk.store".equals(installer);
    }

    private boolean prefersRuStore() {
        boolean store;
        try {
            activity.getPackageManager().getApplicationInfo("ru.vk.store", 0);
            store = true;
        } catch (PackageManager.NameNotFoundException ignored) {
            store = false;
        }
        String installer = null;
        try {
            installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        } catch (RuntimeException ignored) {
        }
        return useRuStore(store, installer);
    }

    void enable() {
        prefs.edit().putBoolean("enabled", true).apply();
        // The value captured here is compared on completion. A second enable() makes the first
        // request's result stale.
        int expected = ++generation;
        String owner = prefs.getString("owner", "");
        // Without an owner, enabled is saved but no token is requested.
        if (owner.isEmpty()) return;
        if (prefersRuStore()) {
            // FCM auto-init is turned off so only one provider registers.
            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            try {
                RuStorePushClient.INSTANCE.getToken()
                        .addOnSuccessListener(token -> complete(expected, owner, token, "rustore"))
                        .addOnFailureListener(exception -> failed(expected, "rustore"));
            } catch (RuntimeException exception) {
                // Synchronous exceptions from the RuStore client are reported the same way as an
                // asynchronous failure.
                failed(expected, "rustore");
            }
            return;
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> complete(expected, owner, token, "fcm"))
                .addOnFailureListener(exception -> failed(expected, "fcm"));
    }

    private void complete(int expected, String owner, String token, String provider) {
        activity.runOnUiThread(() -> {
            // Skips the token if the activity is gone, a newer call was made, pushes were
            // disabled, or the owner changed during the request.
            if (activity.isDestroyed() || expected != generation || !enabled() || !owner.equals(prefs.getString("owner", ""))) return;
            // The provider is saved before reporting, so MessageNotifications starts accepting
            // payloads from it.
            prefs.edit().putString("provider", provider).apply();
            result.token(token, provider);
        });
    }

    private void failed(int expected, String provider) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed() && expected == generation && enabled()) result.error(provider);
        });
    }

    void disable() {
        ++generation;
        // Removing the owner makes MessageNotifications drop all incoming messages.
        prefs.edit().putBoolean("enabled", false).remove("owner").remove("provider").apply();
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    }

    void dispose() {
        ++generation;
    }
}
