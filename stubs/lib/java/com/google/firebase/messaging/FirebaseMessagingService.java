/*
 * Stand-in for Firebase Cloud Messaging's service (stubs/). The host (the start, the tests) builds
 * the service and calls onMessageReceived or onNewToken, as the platform would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
