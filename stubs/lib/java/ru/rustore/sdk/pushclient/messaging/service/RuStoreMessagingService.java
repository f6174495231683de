/*
 * Stand-in for the RuStore push service (stubs/). The host (the start, the tests) builds the
 * service and calls onMessageReceived or onNewToken, as the platform would.
 */
package ru.rustore.sdk.pushclient.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage;

/**
 * Lacks RuStore's onDeletedMessages and onError callbacks.
 */
public abstract class RuStoreMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
