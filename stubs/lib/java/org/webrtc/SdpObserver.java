/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
