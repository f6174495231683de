/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 */
package org.webrtc;

public class SessionDescription {
    /**
     * Lacks the PRANSWER and ROLLBACK types of WebRTC's enum.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
