/*
 * Stand-in for WebRTC (stubs/): native WebRTC cannot load on the JVM. No media is encoded or sent.
 * The connection applies a remote SDP offer, answers it with one section per offered one, reports
 * one local host candidate once its answer is set, and keeps the remote candidates.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

    public enum PeerConnectionState { CLOSED, FAILED }

    public enum IceConnectionState { CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);

        default void onConnectionChange(PeerConnectionState state) {
        }
    }

    private final Observer observer;
    private final List<VideoTrack> tracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription remote;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(VideoTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection closed");
        tracks.add(track);
        observer.onRenegotiationNeeded();
    }

    /**
     * Only an offer that starts with v=0 and has an m= line is taken, and the observer is called
     * on the caller's thread. The library also accepts answers and calls SdpObserver on its own
     * signaling thread.
     */
    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        if (closed) {
            sdp.onSetFailure("PeerConnection closed");
        } else if (description.type != SessionDescription.Type.OFFER
                || !description.description.startsWith("v=0") || !description.description.contains("\nm=")) {
            sdp.onSetFailure("Not an SDP offer");
        } else {
            remote = description;
            sdp.onSetSuccess();
            observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
        }
    }

    /** Answers each offered media section: video is sent when a track was added, else inactive. */
    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        if (closed || remote == null) {
            sdp.onCreateFailure("No remote offer");
            return;
        }
        StringBuilder answer = new StringBuilder("v=0\r\no=- " + System.nanoTime()
                + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String[] sections = remote.description.split("\r?\n(?=m=)");
        for (int index = 1; index < sections.length; index++) {
            String[] lines = sections[index].split("\r?\n");
            String[] media = lines[0].substring(2).split(" ");
            String mid = String.valueOf(index - 1);
            for (String line : lines) if (line.startsWith("a=mid:")) mid = line.substring(6);
            boolean send = media[0].equals("video") && !tracks.isEmpty();
            answer.append("m=").append(media[0]).append(" 9");
            for (int i = 2; i < media.length; i++) answer.append(' ').append(media[i]);
            answer.append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                    .append(send ? "\r\na=sendonly\r\n" : "\r\na=inactive\r\n");
        }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        if (closed || remote == null || description.type != SessionDescription.Type.ANSWER) {
            sdp.onSetFailure("No answer to a remote offer");
            return;
        }
        sdp.onSetSuccess();
        observer.onSignalingChange(SignalingState.STABLE);
        // Gathering finishes synchronously, with one fixed loopback candidate, before
        // setLocalDescription returns; the library gathers on its own threads afterwards.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        String mid = "0";
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
                break;
            }
        }
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * The candidate is only stored, never parsed or used; the library parses it and rejects a
     * malformed one.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remote == null) return false;
        remoteCandidates.add(candidate);
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    public void dispose() {
        close();
        tracks.clear();
        remoteCandidates.clear();
    }
}
