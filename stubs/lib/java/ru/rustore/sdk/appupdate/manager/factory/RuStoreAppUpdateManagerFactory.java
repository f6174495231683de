/*
 * Stand-in for the RuStore update client's factory (stubs/).
 */
package ru.rustore.sdk.appupdate.manager.factory;

import android.content.Context;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;

/**
 * Each create call through INSTANCE returns a new manager for the context.
 */
public final class RuStoreAppUpdateManagerFactory {
    public static final RuStoreAppUpdateManagerFactory INSTANCE = new RuStoreAppUpdateManagerFactory();

    private RuStoreAppUpdateManagerFactory() {
    }

    public RuStoreAppUpdateManager create(Context context) {
        return new RuStoreAppUpdateManager(context);
    }
}
