/*
 * Keeps the process alive during a call. Each start command posts an ongoing call notification
 * that reopens MainActivity, enters the foreground and, once per instance, takes a partial wake
 * lock. A RuntimeException while doing so stops the service. onDestroy releases the wake lock and
 * removes the notification, and removing the task stops the service.
 */
package ru.vellalor.krug;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Удерживает процесс во время разговора. */
public final class VoiceService extends Service {
    /**
     * Created and acquired at most once per service instance, however many start commands arrive;
     * released in onDestroy.
     */
    private PowerManager.WakeLock wake;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("krug-voice",
                "Активный разговор", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 42,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "krug-voice")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Разговор в Круге")
                .setContentText("Нажми, чтобы вернуться к управлению разговором")
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        try {
            // Below R the overload without a foreground type is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Тип «микрофон» указывается только при выданном разрешении.
                int type = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                startForeground(42, notification, type);
            } else {
                startForeground(42, notification);
            }
            // The guard keeps repeated start commands from creating more locks. acquire() has no
            // timeout, so the lock is held until onDestroy.
            if (wake == null) {
                PowerManager power = getSystemService(PowerManager.class);
                wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "krug:voice");
                wake.acquire();
            }
        } catch (RuntimeException error) {
            // If entering the foreground fails, the service stops instead of running in the
            // background.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away ends the call hold along with the wake lock and notification.
        stopSelf();
    }

    @Override public void onDestroy() {
        // Releasing only a held lock keeps onDestroy from releasing one that was never acquired.
        if (wake != null && wake.isHeld()) wake.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
