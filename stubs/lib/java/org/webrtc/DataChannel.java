/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 */
package org.webrtc;

public class DataChannel {
}
