/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 * The capturer keeps the size and frame rate it is asked for; stopping it stops the projection,
 * which tells the callback, as on a device.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
    private final Intent permission;
    private final MediaProjection.Callback callback;
    private CapturerObserver observer;
    private int width;
    private int height;
    private int framerate;
    private boolean capturing;

    public ScreenCapturerAndroid(Intent permission, MediaProjection.Callback callback) {
        this.permission = permission;
        this.callback = callback;
    }

    /**
     * The helper and context are ignored; the library draws frames into the helper's surface
     * texture.
     */
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    /**
     * No MediaProjection or virtual display is made from the permission, as the library does; only
     * the format is kept.
     */
    public void startCapture(int width, int height, int framerate) {
        if (observer == null || permission == null) throw new IllegalStateException("Not initialized");
        changeCaptureFormat(width, height, framerate);
        capturing = true;
        observer.onCapturerStarted(true);
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public void stopCapture() {
        if (!capturing) return;
        capturing = false;
        observer.onCapturerStopped();
        callback.onStop();
    }

    public void dispose() {
        stopCapture();
        observer = null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFramerate() {
        return framerate;
    }
}
