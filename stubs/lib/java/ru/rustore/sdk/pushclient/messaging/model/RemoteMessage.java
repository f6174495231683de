/*
 * Stand-in for the RuStore push message (stubs/): a data message made from a data map.
 */
package ru.rustore.sdk.pushclient.messaging.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Holds only data, while RuStore's message also carries a message ID, a notification and other
     * fields.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }
}
