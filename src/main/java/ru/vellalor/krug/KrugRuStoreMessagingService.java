/*
 * Receives RuStore push messages and passes their data to MessageNotifications with the provider
 * "rustore"; a new token only sets "tokenDirty" in the "push" preferences.
 */
package ru.vellalor.krug;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;

public final class KrugRuStoreMessagingService extends RuStoreMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        MessageNotifications.show(this, message.getData(), "rustore");
    }

    @Override
    public void onNewToken(String token) {
        getSharedPreferences("push", MODE_PRIVATE).edit().putBoolean("tokenDirty", true).apply();
    }
}
