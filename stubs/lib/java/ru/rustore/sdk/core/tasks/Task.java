/*
 * Stand-in for the RuStore SDKs' task (stubs/): the RuStore SDKs are not served. A task holds one
 * result or one failure and hands it to each listener on the main thread, as the SDKs do.
 */
package ru.rustore.sdk.core.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    public interface OnSuccessListener<T> {
        void onSuccess(T result);
    }

    public interface OnFailureListener {
        void onFailure(Throwable throwable);
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private final T result;
    private final Throwable failure;

    private Task(T result, Throwable failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> result(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failure(Throwable failure) {
        return new Task<>(null, failure);
    }

    /**
     * Runs the listener once, posted at once because the task is already done; RuStore tasks also
     * take completion listeners.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (failure == null) main.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) main.post(() -> listener.onFailure(failure));
        return this;
    }
}
