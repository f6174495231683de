/*
 * Stand-in for the RuStore push client (stubs/): the RuStore SDKs are not served. It issues one
 * token for the app.
 */
package ru.rustore.sdk.pushclient;

import java.util.UUID;

import ru.rustore.sdk.core.tasks.Task;

public final class RuStorePushClient {
    public static final RuStorePushClient INSTANCE = new RuStorePushClient();
    /**
     * The token is a random value made once per process, with no init call or server, where
     * RuStore gets tokens from its push service.
     */
    private final String token = "rustore-" + UUID.randomUUID();

    private RuStorePushClient() {
    }

    public Task<String> getToken() {
        return Task.result(token);
    }
}
