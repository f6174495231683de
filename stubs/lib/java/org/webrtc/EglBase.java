/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 * There is no EGL here: the context is only handed on.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (context == null) throw new IllegalStateException("EglBase released");
        return context;
    }

    public void release() {
        context = null;
    }
}
