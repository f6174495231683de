/*
 * Stand-in for Firebase Cloud Messaging (stubs/): its token needs Google Play services and Google's
 * push server, which no machine here has. It issues one token for the app and keeps the auto-init
 * flag.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = "fcm-" + UUID.randomUUID();
    /**
     * Starts true in each process; Firebase takes its default from the manifest and keeps changes
     * across restarts.
     */
    private volatile boolean autoInit = true;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public boolean isAutoInitEnabled() {
        return autoInit;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInit = enabled;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
