/*
 * Foreground service that holds the media projection foreground state while the screen is shared
 * and drives ScreenCapture through a static field. onStartCommand posts an ongoing notification
 * with an open tap and a stop action, enters the foreground with the media projection type on Q
 * and later, then calls begin(). Without a published ScreenCapture it stops at once. Removing the
 * task or destroying the service stops the session.
 */
package ru.vellalor.krug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class ScreenCaptureService extends Service {
    /**
     * Set by ScreenCapture's consent callback before the service starts, cleared by
     * ScreenCapture.stop and onDestroy, and read by ScreenStopReceiver.
     */
    static ScreenCapture capture;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // No session to serve, so the service ends without entering the foreground.
        if (capture == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("krug-screen",
                "Демонстрация экрана", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification brings MainActivity forward; the stop action below broadcasts
        // to ScreenStopReceiver.
        PendingIntent open = PendingIntent.getActivity(this, 61,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getBroadcast(this, 62,
                new Intent(this, ScreenStopReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "krug-screen")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Твой экран в эфире")
                .setContentText("Экран виден участникам разговора. Звук приложений не передаётся.")
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "Остановить показ", stop).build())
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // From S on, the notification is shown at once instead of after the default foreground
        // delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        Notification notification = builder.build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // begin() runs only after this call, so the projection starts while the service is
                // already in the foreground with the media projection type.
                startForeground(61, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(61, notification);
            }
            capture.begin();
        } catch (RuntimeException error) {
            // A failure to enter the foreground or to begin reports an error, clears the session
            // and ends the service.
            capture.fail("Не удалось начать показ экрана.");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        if (capture != null) capture.stop();
        stopSelf();
    }

    @Override public void onDestroy() {
        // The static is cleared before stop(), so the session's own check finds nothing left to
        // clear.
        ScreenCapture current = capture;
        capture = null;
        if (current != null) current.stop();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
