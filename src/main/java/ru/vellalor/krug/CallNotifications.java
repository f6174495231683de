/*
 * Shows, suppresses and clears incoming-call notifications that arrive as push payloads. push()
 * checks the payload against the stored "push" settings and extracts the call id. It then looks up
 * the caller through CallApi on a single background worker, and render() posts a ringing
 * notification with open, answer and decline actions. dismiss() cancels that notification and
 * records in the "calls" preferences a time before which render() will not show the same call
 * again. render and dismiss are synchronized on the class, so their checks and writes do not
 * interleave.
 */
package ru.vellalor.krug;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class CallNotifications {
    static final int NOTIFICATION = 7;
    static final String CHANNEL = "krug-incoming-calls";
    /**
     * One thread, so caller lookups from push() and declines from declineAsync run one at a time,
     * in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Returns the canonical UUID string, or an empty string for anything UUID.fromString rejects,
     * including null; callers treat the empty string as no valid call.
     */
    static String id(String value) {
        try {
            return UUID.fromString(value).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True only when pushes are enabled, the message came through the stored provider, and the
     * payload owner equals a non-empty stored owner; a missing "owner" key gives null and fails
     * the equals.
     */
    static boolean allowed(Context context, Map<String, String> data, String provider) {
        SharedPreferences pushes = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        return pushes.getBoolean("enabled", false)
                && provider.equals(pushes.getString("provider", ""))
                && !pushes.getString("owner", "").isEmpty()
                && pushes.getString("owner", "").equals(data.get("owner"));
    }

    static void push(Context context, Map<String, String> data, String provider) {
        if (!allowed(context, data, provider)) {
            return;
        }
        String event = data.get("event");
        String kind = data.get("kind");
        // The event carries the kind as a prefix: kind "call-ended" expects "call-ended:<uuid>"
        // and leads to dismissal, any other kind expects "call:<uuid>"; a wrong prefix yields an
        // empty id and the message is dropped.
        String prefix = "call-ended".equals(kind) ? "call-ended:" : "call:";
        String call = event != null && event.startsWith(prefix)
                ? id(event.substring(prefix.length()))
                : "";
        if (call.isEmpty()) {
            return;
        }
        if ("call-ended".equals(kind)) {
            dismiss(context, call);
            return;
        }
        long expires;
        try {
            // expires is a Unix time in seconds; a missing or non-numeric value drops the message.
            expires = Long.parseLong(data.get("expires"));
        } catch (Exception ignored) {
            return;
        }
        String path = PushContext.route(data.get("path"));
        String owner = data.get("owner");
        // Skips already expired calls (compared in seconds), routes without a peer parameter, and
        // every push while the app is in the foreground.
        if (path.isEmpty() || !path.contains("peer=") || expires <= System.currentTimeMillis() / 1000L || PushContext.foreground) {
            return;
        }
        // The settings are checked again after the network request because they may have changed
        // while it ran.
        Runnable resolve = () -> {
            try {
                JSONObject incoming = CallApi.incoming(call, owner);
                if (!allowed(context, data, provider)) {
                    return;
                }
                JSONObject peer = incoming.getJSONObject("peer");
                // The caller reported by the server must map to exactly the route the push
                // carried, otherwise nothing is shown.
                if (!PushContext.route("/mail?peer=" + Uri.encode(peer.getString("id"))).equals(path)) {
                    return;
                }
                render(context, call, owner, path, peer.optString("name", "Участник Круга"), expires);
            } catch (Exception ignored) {
                // Any failure, such as a network error or a missing peer field, cancels the
                // notification and suppresses the call for three minutes.
                dismiss(context, call);
            }
        };
        // The lookup blocks on the network, so on the main thread it goes to the worker; on any
        // other thread it runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            worker.execute(resolve);
        } else {
            resolve.run();
        }
    }

    static synchronized void render(
            Context context,
            String call,
            String owner,
            String path,
            String name,
            long expires
    ) {
        // Milliseconds left before the call expires: for expires 30 seconds ahead this is about
        // 30000, so setTimeoutAfter gets min(45000, 30000) = 30000.
        long timeout = expires * 1000L - System.currentTimeMillis();
        SharedPreferences state = context.getSharedPreferences("calls", Context.MODE_PRIVATE);
        // A stored time later than now means dismiss ran for this call within the last three
        // minutes.
        if (timeout <= 0 || PushContext.foreground || state.getLong(call, 0L) > System.currentTimeMillis()) {
            return;
        }
        SharedPreferences pushes = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        if (!pushes.getBoolean("enabled", false) || !owner.equals(pushes.getString("owner", ""))) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Recreating an existing channel is allowed and leaves its sound and vibration settings as
        // they were.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Входящие звонки Круга", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
        );
        channel.enableVibration(true);
        notifications.createNotificationChannel(channel);
        // Both intents use request code 0 but differ in their data URI (/open or /answer), so they
        // stay separate PendingIntents; FLAG_UPDATE_CURRENT refreshes their extras.
        PendingIntent open = open(context, call, owner, path, false);
        PendingIntent answer = open(context, call, owner, path, true);
        PendingIntent decline = PendingIntent.getBroadcast(
                context, 0, new Intent(context, CallActionReceiver.class)
                        .setData(Uri.parse("krug://call/" + call + "/decline"))
                        .putExtra("callId", call)
                        .putExtra("owner", owner),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(name)
                .setContentText("Входящий звонок в Круге")
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setTimeoutAfter(Math.min(45_000L, timeout));
        builder.setStyle(new Notification.BigTextStyle()
                .bigText("Входящий звонок в Круге")
                .setSummaryText("Круг Края"));
        builder.addAction(new Notification.Action.Builder(null, "Отклонить", decline).build())
                .addAction(new Notification.Action.Builder(null, "Ответить", answer).build());
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        // dismiss and clear find this notification by the tag "call:<id>" together with the fixed
        // id.
        notifications.notify("call:" + call, NOTIFICATION, notification);
    }

    private static PendingIntent open(
            Context context,
            String call,
            String owner,
            String path,
            boolean answer
    ) {
        return PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class)
                        .setData(Uri.parse("krug://call/" + call + (answer ? "/answer" : "/open")))
                        .putExtra("path", path)
                        .putExtra("owner", owner)
                        .putExtra("callId", call)
                        .putExtra("answer", answer)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Cancels the notification and stores now + 180000 ms, so render ignores this call for three
     * minutes even if a late push arrives.
     */
    static synchronized void dismiss(Context context, String call) {
        if (id(call).isEmpty()) {
            return;
        }
        // "calls" holds, per call id, the time until which the call must not be shown again.
        SharedPreferences state = context.getSharedPreferences("calls", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        long now = System.currentTimeMillis();
        // Expired entries are pruned in the same edit, so the file keeps only recent calls.
        for (Map.Entry<String, ?> item : state.getAll().entrySet()) {
            if (item.getValue() instanceof Long && (long) item.getValue() < now) {
                editor.remove(item.getKey());
            }
        }
        editor.putLong(call, now + 180_000L).apply();
        context.getSystemService(NotificationManager.class).cancel("call:" + call, NOTIFICATION);
    }

    /**
     * Takes each call id from the tag after "call:", so every cleared call is also suppressed for
     * three minutes.
     */
    static void clear(Context context) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : notifications.getActiveNotifications()) {
            Notification notification = active.getNotification();
            if (CHANNEL.equals(notification.getChannelId())) {
                dismiss(context, active.getTag().substring("call:".length()));
            }
        }
    }

    /**
     * Sends the decline only if owner still matches the stored owner; errors are ignored, and the
     * callback always runs, on the worker thread.
     */
    static void declineAsync(Context context, String call, String owner, Runnable callback) {
        worker.execute(() -> {
            try {
                if (owner.equals(context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("owner", ""))) {
                    CallApi.decline(call, owner);
                }
            } catch (Exception ignored) {
            } finally {
                callback.run();
            }
        });
    }
}
