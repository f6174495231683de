/*
 * Runs a separate WebRTC peer connection on the phone that sends only the screen as video,
 * answering an offer that comes in as a JSON message. start() stores the call id and offer and
 * opens the system consent dialog. The dialog's result keeps the consent Intent, publishes this
 * object to ScreenCaptureService and starts that service, whose onStartCommand calls begin() once
 * it is in the foreground. begin() builds the factory, peer, capturer and track, applies the
 * offer, adds buffered ICE candidates and emits the answer through the event consumer. All state
 * hangs on a non-empty id; stop() clears it and releases everything, and each callback posted to
 * the main thread drops itself when id no longer equals the id it captured.
 */
package ru.vellalor.krug;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Держит на телефоне свой WebRTC-вызов только для видео экрана.
 * Звук приложений не передаётся.
 */
final class ScreenCapture {
    private final ComponentActivity activity;
    /**
     * Checked in start(), again after consent and again in begin(); capture is refused as soon as
     * it returns false.
     */
    private final BooleanSupplier inCall;
    /**
     * Receives every outgoing message (ice, answer, error, ended), each carrying the call id.
     */
    private final Consumer<JSONObject> event;
    /**
     * WebRTC and MediaProjection callbacks arrive on other threads; they post here so fields are
     * read and changed only on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ActivityResultLauncher<Intent> permission;
    /**
     * Remote ICE candidates that arrive before the offer is applied; flushed in arrival order
     * after setRemoteDescription succeeds, capped at 100.
     */
    private final List<IceCandidate> waiting = new ArrayList<>();

    /**
     * Empty means no session; every entry point and posted callback compares against it to decide
     * whether it still applies.
     */
    private String id = "";
    private String offer = "";
    /**
     * Longest side of the captured frame in pixels, clamped to 720..1920 by start().
     */
    private int limit = 1920;
    private int fps = 30;
    /**
     * Consent result from the system dialog, held from the result callback until begin() hands it
     * to the capturer.
     */
    private Intent consent;
    private EglBase egl;
    private PeerConnectionFactory factory;
    private PeerConnection peer;
    private VideoSource source;
    private VideoTrack track;
    private SurfaceTextureHelper texture;
    private ScreenCapturerAndroid capturer;
    /**
     * True only after the offer is applied; until then ice() buffers candidates instead of adding
     * them.
     */
    private boolean remoteReady;

    ScreenCapture(ComponentActivity activity, BooleanSupplier inCall, Consumer<JSONObject> event) {
        this.activity = activity;
        this.inCall = inCall;
        this.event = event;
        // Registered in the constructor because the activity result API requires registration
        // before the activity is started. The callback ignores a result that arrives after the
        // session was stopped, fails on cancel, missing data or an ended call, and otherwise
        // starts the foreground service that will call begin().
        permission = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (id.isEmpty()) return;
                    if (result.getResultCode() != Activity.RESULT_OK
                            || result.getData() == null) {
                        fail("Показ экрана отменён.");
                        return;
                    }
                    if (!inCall.getAsBoolean()) {
                        fail("Разговор уже завершён.");
                        return;
                    }
                    consent = result.getData();
                    // Must be set before the service starts, since onStartCommand stops the
                    // service when this static is null.
                    ScreenCaptureService.capture = this;
                    try {
                        activity.startForegroundService(
                                new Intent(activity, ScreenCaptureService.class));
                    } catch (RuntimeException error) {
                        // startForegroundService can throw when the app may not start a foreground
                        // service right now; the session is failed and cleared.
                        fail("Android не разрешил начать показ. Вернись в Круг и попробуй снова.");
                    }
                });
    }

    /**
     * Replies to a second request with the raw id from the message and leaves the running session
     * alone. Clamping example: limit 4000 becomes 1920, 500 becomes 720; fps 60 becomes 30, 10
     * becomes 15; missing values give 1920 and 30.
     */
    void start(JSONObject message) {
        if (!id.isEmpty()) {
            emit(message.optString("id"), "error", "Уже идёт показ экрана.");
            return;
        }
        String callId = CallNotifications.id(message.optString("id"));
        String sdp = message.optString("sdp");
        // The error below goes out with the processed id, which may be empty.
        if (callId.isEmpty() || sdp.length() < 20 || sdp.length() > 65536
                || !inCall.getAsBoolean()) {
            emit(callId, "error", "Начни разговор перед показом экрана.");
            return;
        }
        // id is set before the dialog opens so the result callback sees an active session.
        id = callId;
        offer = sdp;
        limit = Math.max(720, Math.min(1920, message.optInt("limit", 1920)));
        fps = Math.max(15, Math.min(30, message.optInt("fps", 30)));
        MediaProjectionManager manager =
                activity.getSystemService(MediaProjectionManager.class);
        try {
            permission.launch(manager.createScreenCaptureIntent());
        } catch (RuntimeException error) {
            // id is already set here, so fail() emits the error and clears the session.
            fail("Показ экрана недоступен на этом устройстве.");
        }
    }

    /**
     * The peer check makes a repeated call a no-op. Without an id, consent or a live call the
     * session is stopped, which itself does nothing when id is empty. current pins the id for all
     * callbacks created below.
     */
    void begin() {
        if (peer != null) return;
        if (id.isEmpty() || consent == null || !inCall.getAsBoolean()) {
            stop();
            return;
        }
        String current = id;
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory
                    .InitializationOptions.builder(activity).createInitializationOptions());
            egl = EglBase.create();
            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                            egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(
                            egl.getEglBaseContext())).createPeerConnectionFactory();
            // No ICE servers are configured; the peer gathers candidates without STUN or TURN.
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(
                    Collections.emptyList());
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // Local candidates are forwarded as ice messages, and a FAILED connection state fails
            // the session; both are posted and checked against current.
            peer = factory.createPeerConnection(config, new PeerConnection.Observer() {
                @Override public void onIceCandidate(IceCandidate candidate) {
                    main.post(() -> {
                        if (!current.equals(id)) return;
                        try {
                            event.accept(new JSONObject().put("id", id).put("type", "ice")
                                    .put("candidate", candidate.sdp)
                                    .put("sdpMid", candidate.sdpMid)
                                    .put("sdpMLineIndex", candidate.sdpMLineIndex));
                        } catch (Exception ignored) {}
                    });
                }
                @Override public void onConnectionChange(
                        PeerConnection.PeerConnectionState state) {
                    if (state == PeerConnection.PeerConnectionState.FAILED) {
                        main.post(() -> {
                            if (current.equals(id)) {
                                fail("Не удалось подключить показ экрана.");
                            }
                        });
                    }
                }
                @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
                @Override public void onIceConnectionChange(
                        PeerConnection.IceConnectionState state) {}
                @Override public void onIceConnectionReceivingChange(boolean value) {}
                @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
                @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
                @Override public void onAddStream(MediaStream stream) {}
                @Override public void onRemoveStream(MediaStream stream) {}
                @Override public void onDataChannel(DataChannel channel) {}
                @Override public void onRenegotiationNeeded() {}
                @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
            });
            // createPeerConnection can return null; throwing sends it to the catch below, which
            // fails the session.
            if (peer == null) throw new IllegalStateException();
            // true marks the source as a screencast.
            source = factory.createVideoSource(true);
            texture = SurfaceTextureHelper.create("KrugScreen", egl.getEglBaseContext());
            // onStop ends the session when the projection is stopped outside this class; a content
            // resize recomputes the frame size with the same limit and fps.
            capturer = new ScreenCapturerAndroid(consent, new MediaProjection.Callback() {
                @Override public void onStop() {
                    main.post(() -> {
                        if (current.equals(id)) stop();
                    });
                }
                @Override public void onCapturedContentResize(int width, int height) {
                    main.post(() -> {
                        if (!current.equals(id) || capturer == null
                                || width <= 0 || height <= 0) return;
                        int[] size = dimensions(width, height);
                        capturer.changeCaptureFormat(size[0], size[1], fps);
                    });
                }
            });
            // The consent Intent is used once; it is dropped as soon as the capturer holds it.
            consent = null;
            capturer.initialize(texture, activity, source.getCapturerObserver());
            // Real metrics include the system bars, so the first frame size covers the whole
            // display before scaling.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int[] size = dimensions(metrics.widthPixels, metrics.heightPixels);
            capturer.startCapture(size[0], size[1], fps);
            track = factory.createVideoTrack("krug-screen", source);
            // The track is added before the offer is applied, so the answer created below carries
            // the screen video.
            peer.addTrack(track, List.of("krug-screen"));
            // Chain: apply offer, flush buffered candidates, create answer, set it locally, emit
            // it. Each step is posted to main and rechecked against current and peer, and any
            // failure calls failed(current).
            peer.setRemoteDescription(new SdpObserver() {
                @Override public void onSetSuccess() {
                    main.post(() -> {
                        if (!current.equals(id) || peer == null) return;
                        remoteReady = true;
                        // Candidates are only added here because adding one needs a remote
                        // description.
                        for (IceCandidate candidate : waiting) {
                            peer.addIceCandidate(candidate);
                        }
                        waiting.clear();
                        peer.createAnswer(new SdpObserver() {
                            @Override public void onCreateSuccess(SessionDescription answer) {
                                main.post(() -> {
                                    if (!current.equals(id) || peer == null) return;
                                    peer.setLocalDescription(new SdpObserver() {
                                        @Override public void onSetSuccess() {
                                            main.post(() -> {
                                                if (current.equals(id)) {
                                                    emit(id, "answer", answer.description);
                                                }
                                            });
                                        }
                                        @Override public void onCreateSuccess(
                                                SessionDescription value) {}
                                        @Override public void onCreateFailure(String value) {
                                            failed(current);
                                        }
                                        @Override public void onSetFailure(String value) {
                                            failed(current);
                                        }
                                    }, answer);
                                });
                            }
                            @Override public void onSetSuccess() {}
                            @Override public void onCreateFailure(String value) {
                                failed(current);
                            }
                            @Override public void onSetFailure(String value) {
                                failed(current);
                            }
                        }, new MediaConstraints());
                    });
                }
                @Override public void onCreateSuccess(SessionDescription value) {}
                @Override public void onCreateFailure(String value) {
                    failed(current);
                }
                @Override public void onSetFailure(String value) {
                    failed(current);
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, offer));
        } catch (Exception error) {
            // Any exception during setup, including a null peer, emits an error and tears down
            // whatever was already created.
            fail("Не удалось получить изображение экрана.");
        }
    }

    /**
     * Scales so the longer side is at most limit, never upscales, and rounds each side down to
     * even with a minimum of 2. Example with limit 1920: 2400x1080 gives ratio 0.8 and 1920x864;
     * 1081x601 gives ratio 1 and 1080x600.
     */
    private int[] dimensions(int width, int height) {
        double ratio = Math.min(1d, limit / (double) Math.max(width, height));
        int nextWidth = Math.max(2, (int) (width * ratio) / 2 * 2);
        int nextHeight = Math.max(2, (int) (height * ratio) / 2 * 2);
        return new int[] { nextWidth, nextHeight };
    }

    void ice(JSONObject message) {
        // Messages for another call, or any message while idle, are ignored.
        if (!id.equals(CallNotifications.id(message.optString("id"))) || id.isEmpty()) return;
        String candidate = message.optString("candidate");
        if (candidate.isEmpty() || candidate.length() > 4096) return;
        // A missing sdpMLineIndex becomes 0 through the optInt default.
        IceCandidate next = new IceCandidate(message.optString("sdpMid"),
                message.optInt("sdpMLineIndex"), candidate);
        if (remoteReady && peer != null) {
            peer.addIceCandidate(next);
        } else if (waiting.size() < 100) {
            waiting.add(next);
        }
    }

    /**
     * SdpObserver callbacks run off the main thread; the failure is posted and applied only if the
     * same session is still active.
     */
    private void failed(String callId) {
        main.post(() -> {
            if (callId.equals(id)) fail("Не удалось подключить показ экрана.");
        });
    }

    /**
     * An answer carries its value under sdp, every other type under message; a JSON error just
     * skips the event.
     */
    private void emit(String callId, String type, String value) {
        try {
            event.accept(new JSONObject().put("id", callId).put("type", type)
                    .put(type.equals("answer") ? "sdp" : "message", value));
        } catch (Exception ignored) {}
    }

    /**
     * A failure therefore produces an error event followed by the ended event from stop().
     */
    void fail(String reason) {
        if (id.isEmpty()) return;
        emit(id, "error", reason);
        stop();
    }

    /**
     * id is cleared first so posted callbacks and repeated stop calls return early. Release runs
     * from the peer down to the factory and the EGL context last, because the capturer's texture
     * helper and the codecs use that context.
     */
    void stop() {
        if (id.isEmpty()) return;
        String callId = id;
        id = "";
        offer = "";
        consent = null;
        remoteReady = false;
        waiting.clear();
        // The service static is cleared only if it still points at this object.
        if (ScreenCaptureService.capture == this) ScreenCaptureService.capture = null;
        if (peer != null) {
            peer.close();
            peer.dispose();
            peer = null;
        }
        if (capturer != null) {
            capturer.stopCapture();
            capturer.dispose();
            capturer = null;
        }
        if (track != null) {
            track.dispose();
            track = null;
        }
        if (source != null) {
            source.dispose();
            source = null;
        }
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (egl != null) {
            egl.release();
            egl = null;
        }
        // The service's onDestroy calls stop() again, which returns at once because id is now
        // empty.
        activity.stopService(new Intent(activity, ScreenCaptureService.class));
        // Uses the saved id, since the field is already empty.
        emit(callId, "ended", "");
    }

    void stop(JSONObject message) {
        // Stops only when the message names the active call.
        if (id.equals(CallNotifications.id(message.optString("id")))) stop();
    }
}
