/*
 * Receives Firebase push messages and passes their data to MessageNotifications with the provider
 * "fcm"; a new token only sets "tokenDirty" in the "push" preferences.
 */
package ru.vellalor.krug;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class KrugMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        MessageNotifications.show(this, message.getData(), "fcm");
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("push", MODE_PRIVATE).edit().putBoolean("tokenDirty", true).apply();
    }
}
