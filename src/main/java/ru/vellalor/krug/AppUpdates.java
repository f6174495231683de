/*
 * Tracks an in-app update through the RuStore update manager and reports every change as a JSON
 * snapshot to the Output callback. The check, download and install methods each set busy and bump
 * a generation counter. Their asynchronous replies hop to the UI thread and are dropped unless
 * that generation still matches, the object is not disposed and the activity is alive, so a stale
 * reply cannot overwrite newer state. The manager and its install-state listener are created
 * lazily by the first check or download. Install only runs once state is "ready", which is reached
 * only after that creation.
 */
package ru.vellalor.krug;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import ru.rustore.sdk.appupdate.listener.InstallStateUpdateListener;
import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;
import ru.rustore.sdk.appupdate.manager.factory.RuStoreAppUpdateManagerFactory;
import ru.rustore.sdk.appupdate.model.AppUpdateInfo;
import ru.rustore.sdk.appupdate.model.AppUpdateOptions;

final class AppUpdates {
  interface Output {
    void send(JSONObject state);
  }

  private final Activity activity;
  private final Output output;
  /**
   * Bound to the main looper so the timeout runs on the same thread as the UI-thread callbacks
   * that also touch these fields.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private RuStoreAppUpdateManager manager;
  private InstallStateUpdateListener listener;
  private String state = "idle", version = "", notes = "", message = "";
  /**
   * -1 means the download size is unknown; otherwise 0 to 100.
   */
  private int progress = -1;
  private boolean busy, disposed, inCall;
  /**
   * Token for the latest operation; any callback carrying an older value is ignored.
   */
  private int generation;
  /**
   * Start time of the last check, used for the five-minute throttle in check.
   */
  private long checkedAt;

  AppUpdates(Activity activity, Output output) {
    this.activity = activity;
    this.output = output;
  }

  void setInCall(boolean active) {
    inCall = active;
  }

  private void init() {
    // Idempotent, so every entry point can call it and only one manager and listener are ever
    // registered.
    if (manager != null) return;
    manager = RuStoreAppUpdateManagerFactory.INSTANCE.create(activity.getApplicationContext());
    listener = update -> activity.runOnUiThread(() -> {
      // Events for other packages are ignored.
      if (disposed || !activity.getPackageName().equals(update.getPackageName())) return;
      progress = percentage(update.getBytesDownloaded(), update.getTotalBytesToDownload());
      set(installState(update.getInstallStatus()), "");
    });
    manager.registerListener(listener);
  }

  static int percentage(long downloaded, long total) {
    // Computed in double so a large byte count cannot overflow the long. For example, 512 of 2048
    // bytes gives 25, a total of 0 gives -1, and downloaded above total is clamped to 100.
    return total <= 0 ? -1 : (int) Math.min(100, Math.max(0, downloaded * 100.0 / total));
  }

  static String installState(int status) {
    // Any status not listed, such as 4, falls back to "available".
    return switch (status) {
      case 1 -> "ready";
      case 2 -> "downloading";
      case 3 -> "error";
      case 5 -> "pending";
      case 6 -> "cancelled";
      default -> "available";
    };
  }

  private boolean live(int expected) {
    return !disposed && !activity.isDestroyed() && expected == generation;
  }

  private void expire(int expected) {
    // Gives up on a check that RuStore has not answered within 30 seconds.
    timer.postDelayed(() -> {
      // Does nothing if the check already finished, was superseded or moved the state on.
      if (!live(expected) || !busy || !"checking".equals(state)) return;
      // Bumping generation makes a late RuStore answer for this check get dropped by live.
      generation++;
      busy = false;
      set("unavailable", "RuStore не ответил вовремя. Проверь подключение и повтори проверку.");
    }, 30_000);
  }

  private void set(String nextState, String nextMessage) {
    state = nextState;
    message = nextMessage;
    emit();
  }

  void emit() {
    if (disposed || activity.isDestroyed()) return;
    try {
      JSONObject payload =
          new JSONObject()
              .put("state", state)
              .put("version", version)
              .put("notes", notes)
              .put("progress", progress)
              .put("message", message)
              .put(
                  "installed",
                  activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
      output.send(payload);
    } catch (Exception ignored) {}
  }

  void check(boolean force) {
    if (disposed) return;
    // A non-forced call within 300000 ms (five minutes) of the last start only re-sends the
    // current snapshot. A call at 120 s emits, while one at 301 s starts a new check.
    if (busy || (!force && System.currentTimeMillis() - checkedAt < 300_000)) {
      emit();
      return;
    }
    busy = true;
    // Recorded at the start, so a failed check still counts toward the throttle.
    checkedAt = System.currentTimeMillis();
    final int expected = ++generation;
    set("checking", "");
    expire(expected);
    try {
      init();
      manager
          .getAppUpdateInfo()
          .addOnSuccessListener(
              info -> activity.runOnUiThread(() -> {
                if (!live(expected)) return;
                busy = false;
                apply(info);
              }))
          .addOnFailureListener(
              e -> activity.runOnUiThread(() -> {
                if (!live(expected)) return;
                busy = false;
                failure(e);
              }));
    } catch (RuntimeException exception) {
      busy = false;
      failure(exception);
    }
  }

  private void apply(AppUpdateInfo info) {
    version = info.getAvailableVersionName();
    notes = info.getWhatsNew();
    // Progress is reset, so a stale percentage never outlives a fresh answer.
    progress = -1;
    // Availability 1 means current, and 2 or 3 map through the install status. Any other value is
    // reported as unavailable.
    if (info.getUpdateAvailability() == 1) {
      set("current", "");
    } else if (info.getUpdateAvailability() == 2
        || info.getUpdateAvailability() == 3) {
      set(installState(info.getInstallStatus()), "");
    } else {
      set("unavailable", "RuStore пока не сообщил о доступной версии.");
    }
  }

  void download() {
    if (disposed || busy) return;
    busy = true;
    final int expected = ++generation;
    set("checking", "");
    expire(expected);
    try {
      init();
      manager
          .getAppUpdateInfo()
          .addOnSuccessListener(
              info -> activity.runOnUiThread(() -> {
                if (!live(expected)) return;
                apply(info);
                // The flow starts only when apply mapped the info to "available" and availability
                // is exactly 2. Otherwise apply's state stays and busy is cleared.
                if (!"available".equals(state) || info.getUpdateAvailability() != 2) {
                  busy = false;
                  return;
                }
                set("pending", "");
                try {
                  manager
                      .startUpdateFlow(info, new AppUpdateOptions.Builder().build())
                      .addOnSuccessListener(
                          result -> activity.runOnUiThread(() -> {
                            if (!live(expected)) return;
                            busy = false;
                            // Anything other than a cancel triggers a forced re-check to pick up
                            // the new install state.
                            if (result == Activity.RESULT_CANCELED)
                              set("cancelled", "Обновление можно продолжить позже.");
                            else check(true);
                          }))
                      .addOnFailureListener(
                          e -> activity.runOnUiThread(() -> {
                            if (!live(expected)) return;
                            busy = false;
                            failure(e);
                          }));
                } catch (RuntimeException exception) {
                  busy = false;
                  failure(exception);
                }
              }))
          .addOnFailureListener(
              e -> activity.runOnUiThread(() -> {
                if (!live(expected)) return;
                busy = false;
                failure(e);
              }));
    } catch (RuntimeException exception) {
      busy = false;
      failure(exception);
    }
  }

  void install() {
    if (disposed || busy) return;
    // The message changes but state stays as it was, so the UI can show why nothing happened.
    if (inCall) {
      message = "Заверши звонок перед перезапуском Круга.";
      emit();
      return;
    }
    // If no download is ready yet, a forced check runs instead of installing.
    if (!"ready".equals(state)) {
      check(true);
      return;
    }
    busy = true;
    // No timeout is armed here, so an unanswered completeUpdate keeps busy set until a reply
    // arrives.
    final int expected = ++generation;
    set("installing", "");
    try {
      manager
          .completeUpdate(new AppUpdateOptions.Builder().build())
          .addOnSuccessListener(
              result -> activity.runOnUiThread(() -> {
                if (!live(expected)) return;
                busy = false;
                check(true);
              }))
          .addOnFailureListener(
              e -> activity.runOnUiThread(() -> {
                if (!live(expected)) return;
                busy = false;
                failure(e);
              }));
    } catch (RuntimeException exception) {
      busy = false;
      failure(exception);
    }
  }

  private void failure(Throwable exception) {
    // Exceptions are matched by simple class name. Any other type gets the generic retry message.
    String detail = switch (exception.getClass().getSimpleName()) {
      case "RuStoreNotInstalledException" -> "Для обновления внутри Круга установи RuStore.";
      case "RuStoreOutdatedException" -> "Обнови сам RuStore и повтори проверку.";
      case "RuStoreUserUnauthorizedException" -> "Войди в RuStore и повтори проверку.";
      default -> "RuStore пока не смог проверить или завершить обновление. Попробуй позже.";
    };
    set("unavailable", detail);
  }

  void dispose() {
    // Irreversible, since nothing clears disposed. Bumping generation also invalidates every
    // in-flight callback.
    disposed = true;
    generation++;
    timer.removeCallbacksAndMessages(null);
    if (manager != null && listener != null) manager.unregisterListener(listener);
  }
}
