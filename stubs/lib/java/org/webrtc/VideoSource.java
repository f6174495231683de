/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 * No frames reach the source; it only takes its capturer's start and stop.
 */
package org.webrtc;

public class VideoSource {
    /**
     * Both callbacks are empty; WebRTC's observer passes the capturer's state on to its native
     * source.
     */
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {
        }

        @Override public void onCapturerStopped() {
        }
    };
    private boolean disposed;

    public CapturerObserver getCapturerObserver() {
        if (disposed) throw new IllegalStateException("VideoSource disposed");
        return observer;
    }

    public void dispose() {
        disposed = true;
    }
}
