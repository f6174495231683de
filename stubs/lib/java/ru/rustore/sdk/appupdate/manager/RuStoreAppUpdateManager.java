/*
 * Stand-in for the RuStore update client (stubs/): the RuStore SDKs are not served and the store app
 * behind them is a host program. It answers from the device and its own state: without package
 * ru.vk.store installed every call fails with RuStoreNotInstalledException; with it, no update is
 * available until a test's own call to publish gives one. Downloading reports progress to the
 * registered listeners, and completing installs the update, after which none is available.
 */
package ru.rustore.sdk.appupdate.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;
import ru.rustore.sdk.appupdate.model.InstallState;
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException;
import ru.rustore.sdk.core.tasks.Task;

public final class RuStoreAppUpdateManager {
    private static final List<InstallStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static String version;
    private static String notes;
    private static long size;
    private static boolean downloaded;
    private final Context context;

    public RuStoreAppUpdateManager(Context context) {
        this.context = context;
    }

    /** The store publishes a new version of the app; a test's own call. */
    public static synchronized void publish(String versionName, String whatsNew, long bytes) {
        version = versionName;
        notes = whatsNew;
        size = bytes;
        downloaded = false;
    }

    private boolean storeInstalled() {
        try {
            context.getPackageManager().getPackageInfo("ru.vk.store", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (!storeInstalled()) return Task.failure(new RuStoreNotInstalledException());
        synchronized (RuStoreAppUpdateManager.class) {
            // Reports no update until publish is called, where RuStore asks the store app for the
            // version it offers.
            if (version == null) return Task.result(new AppUpdateInfo(1, 0, "", ""));
            return Task.result(new AppUpdateInfo(downloaded ? 3 : 2, downloaded ? 1 : 0, version, notes));
        }
    }

    public Task<Integer> startUpdateFlow(AppUpdateInfo info, AppUpdateOptions options) {
        if (!storeInstalled()) return Task.failure(new RuStoreNotInstalledException());
        synchronized (RuStoreAppUpdateManager.class) {
            if (version == null) return Task.failure(new IllegalStateException("No update to download"));
            String app = context.getPackageName();
            long total = size;
            // Posts both progress steps at once, for example 500 of 1000 bytes with status 2 and
            // then 1000 of 1000 with status 1, and sets downloaded before listeners hear. RuStore
            // first asks the user and then downloads in the background.
            main.post(() -> report(new InstallState(app, total / 2, total, 2)));
            main.post(() -> report(new InstallState(app, total, total, 1)));
            downloaded = true;
        }
        return Task.result(Activity.RESULT_OK);
    }

    public Task<Void> completeUpdate(AppUpdateOptions options) {
        if (!storeInstalled()) return Task.failure(new RuStoreNotInstalledException());
        synchronized (RuStoreAppUpdateManager.class) {
            if (!downloaded) return Task.failure(new IllegalStateException("No downloaded update"));
            // Installs nothing and only clears the published update, where RuStore installs the
            // downloaded update.
            version = null;
            notes = null;
            downloaded = false;
        }
        return Task.result(null);
    }

    private static void report(InstallState state) {
        for (InstallStateUpdateListener listener : listeners) listener.onStateUpdated(state);
    }

    public void registerListener(InstallStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdateListener listener) {
        listeners.remove(listener);
    }
}
