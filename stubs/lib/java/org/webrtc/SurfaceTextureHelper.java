/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 * It only keeps the EGL context that frames would be drawn with.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private EglBase.Context context;

    private SurfaceTextureHelper(EglBase.Context context) {
        this.context = context;
    }

    /**
     * threadName is ignored; WebRTC starts a handler thread with that name.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) {
        return new SurfaceTextureHelper(context);
    }

    public void dispose() {
        context = null;
    }
}
