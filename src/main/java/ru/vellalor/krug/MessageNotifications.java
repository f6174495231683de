/*
 * Builds a message notification from a push payload, or passes call and call-ended payloads to
 * CallNotifications. A message is shown only if pushes are on, the sending provider matches the
 * stored one, the payload owner matches the stored owner, it has not expired, and its path maps to
 * a known route. It is also skipped if that conversation is open in the foreground, or if
 * notifications are not permitted. It reads the enabled, owner and provider values that
 * PushRegistration writes.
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
import android.net.Uri;
import android.os.Build;

import java.util.Map;

final class MessageNotifications {
    static void show(Context context, Map<String,String> data, String provider) {
        if (data == null) return;
        if ("call".equals(data.get("kind")) || "call-ended".equals(data.get("kind"))) {
            CallNotifications.push(context, data, provider);
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        // Here enabled defaults to true and provider to fcm, so RuStore payloads are dropped until
        // PushRegistration stores rustore.
        if (!prefs.getBoolean("enabled", true) || !provider.equals(prefs.getString("provider", "fcm"))) return;
        String owner = prefs.getString("owner", "");
        // An empty stored owner drops every message, which is the state disable() leaves.
        if (owner.isEmpty() || !owner.equals(data.get("owner"))) return;
        long expires;
        // expires is in Unix seconds, and a missing or non-numeric value drops the message.
        try { expires = Long.parseLong(data.get("expires")); }
        catch (Exception ignored) { return; }
        if (expires <= System.currentTimeMillis() / 1000) return;
        String path = PushContext.route(data.get("path"));
        // && binds tighter than ||, so the foreground check only applies to the matching
        // conversation.
        if (path.isEmpty() || PushContext.foreground && path.equals(PushContext.conversation) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("krug-messages", "Сообщения Круга", NotificationManager.IMPORTANCE_DEFAULT));
        // The data URI makes the PendingIntent for each route distinct, so FLAG_UPDATE_CURRENT
        // does not point older notifications at a newer path.
        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class)
                        .setData(Uri.parse("krug://notification/" + Uri.encode(path))).putExtra("path", path).putExtra("owner", owner)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tag path with id 1 keeps one notification per conversation. The timeout is capped at 24
        // hours; for example, expiry 90 s away gives 90000 ms.
        manager.notify(path, 1, new Notification.Builder(context, "krug-messages").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Круг Края").setContentText("Новое сообщение. Открой Круг, чтобы прочитать.")
                .setContentIntent(intent).setAutoCancel(true)
                .setTimeoutAfter(Math.min(86_400_000, expires * 1000 - System.currentTimeMillis())).setVisibility(Notification.VISIBILITY_PRIVATE).build());
    }
}
