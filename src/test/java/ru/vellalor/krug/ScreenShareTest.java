/*
 * Exercises screen sharing during a call. A screen-start message carrying an SDP offer, a size
 * limit and a frame rate asks for MediaProjection consent and starts ScreenCaptureService with a
 * stop notification. Replies arrive as krug-screen events: first the SDP answer, then local ICE
 * candidates, and finally ended or error. Remote candidates come in by screen-ice. screen-stop,
 * the notification button or the end of the call tears the capture down.
 * ScreenCaptureService.capture holds the current share and is read through reflection to check
 * capture size, frame rate and the candidate queue.
 */
package ru.vellalor.krug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.ScreenCapturerAndroid;

public class ScreenShareTest extends AppCase {
    /**
     * A minimal offer with an audio section, mid a, and a video section, mid v. A bare v=0 offer
     * is expected to be refused.
     */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:a\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:v\r\n";

    private static String start(String id, String sdp, int limit, int fps) throws Exception {
        return new JSONObject().put("type", "screen-start").put("id", id).put("sdp", sdp)
                .put("limit", limit).put("fps", fps).toString();
    }

    /**
     * Each candidate targets mid v, the video section of OFFER, and n keeps the candidates
     * distinct.
     */
    private static String ice(int n) throws Exception {
        return new JSONObject().put("type", "screen-ice").put("id", CALL)
                .put("candidate", "candidate:" + n + " 1 udp 1 192.0.2.1 5000 typ host").put("sdpMid", "v").toString();
    }

    private List<String> screen() {
        List<String> details = new ArrayList<>();
        // Cuts the detail object out of each script: from 7 characters past "detail:" up to the
        // final three, which close the event init and the two calls.
        for (String script : take("krug-screen")) details.add(script.substring(script.indexOf("detail:") + 7, script.length() - 3));
        return details;
    }

    @Test
    public void sharesTheScreenDuringACallUntilStopped() throws Exception {
        host.post("{type:'call',active:true}");
        host.post(start(CALL, OFFER, 1280, 24), ice(1));
        assertSaw("MediaProjectionPermissionActivity} agreed");
        assertSaw("service started ScreenCaptureService");
        assertSaw("notification #61 [krug-screen] Твой экран в эфире: Экран виден участникам разговора. "
                + "Звук приложений не передаётся. [Остановить показ]");
        List<String> events = screen();
        // Strings inside the detail are JSON-encoded, so in these checks slashes appear as \/ and
        // line breaks as \r\n.
        assertTrue(events.get(0), events.get(0).startsWith("{\"id\":\"" + CALL + "\",\"type\":\"answer\",\"sdp\":\"v=0"));
        // The audio section is answered inactive with a zero connection address and the video
        // section sendonly, so only the screen is sent.
        assertTrue(events.get(0).contains("m=audio 9 UDP\\/TLS\\/RTP\\/SAVPF 111\\r\\nc=IN IP4 0.0.0.0\\r\\na=mid:a\\r\\na=inactive"));
        assertTrue(events.get(0).contains("a=mid:v\\r\\na=sendonly"));
        // The second event is a local host candidate, not the remote one that was posted.
        assertTrue(events.get(1), events.get(1).contains("\"type\":\"ice\",\"candidate\":\"candidate:1 1 udp 2122260223 127.0.0.1"));
        host.post(ice(2), "{type:'screen-stop',id:'" + CALL + "'}");
        assertSaw("service stopped ScreenCaptureService");
        // Stopping sends a single ended event with an empty message.
        assertEquals(List.of("{\"id\":\"" + CALL + "\",\"type\":\"ended\",\"message\":\"\"}"), screen());
    }

    @Test
    public void endsFromTheNotificationOrWithTheCall() throws Exception {
        host.post("{type:'call',active:true}", start(CALL, OFFER, 1920, 30));
        // Both the notification's stop button and the end of the call produce ended as the third
        // event. After the call ends, ScreenCaptureService.capture is null.
        host.tap("#61", "Остановить показ");
        assertSaw("service stopped ScreenCaptureService");
        assertTrue(screen().get(2).contains("\"type\":\"ended\""));
        host.post(start(CALL, OFFER, 1920, 30));
        host.post("{type:'call',active:false}");
        assertTrue(screen().get(2).contains("\"type\":\"ended\""));
        assertNull(ScreenCaptureService.capture);
    }

    @Test
    public void refusesWithoutACallTwiceAShortOfferOrWithoutConsent() throws Exception {
        // Four refusals are covered: no active call, an offer that is only v=0, a second start
        // while a share runs, and consent refused by the user. The second-start refusal is
        // answered under the new id.
        host.post(start(CALL, OFFER, 1920, 30));
        assertTrue(screen().get(0).contains("message:'Вернись в активный разговор перед показом экрана.'"));
        host.post("{type:'call',active:true}", start(CALL, "v=0", 1920, 30));
        assertTrue(screen().get(0).contains("Начни разговор перед показом экрана."));
        host.post(start(CALL, OFFER, 1920, 30), start(OTHER, OFFER, 1920, 30));
        List<String> events = screen();
        assertTrue(events.toString(), events.get(0).startsWith("{\"id\":\"" + OTHER + "\",\"type\":\"error\",\"message\":\"Уже идёт показ экрана.\"}"));
        host.post("{type:'screen-stop',id:'" + CALL + "'}");
        host.agree = false;
        host.post(start(CALL, OFFER, 1920, 30));
        assertEquals("[{\"id\":\"" + CALL + "\",\"type\":\"error\",\"message\":\"Показ экрана отменён.\"}]",
                screen().subList(1, 2).toString());
    }

    @Test
    public void scalesTheCaptureAndClampsLimitAndFrameRate() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(2400);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(1080);
        // On a 2400x1080 display the limit bounds the long side. A limit of 1920 scales 1080 by
        // 1920/2400 to 864, and 60 fps drops to 30. A limit of 4000 is cut to 1920, and 10 fps is
        // raised to 15. A limit of 100 is raised to 720, giving a height of 324, and 24 fps is
        // kept.
        int[][] cases = {{1920, 60, 1920, 864, 30}, {4000, 10, 1920, 864, 15}, {100, 24, 720, 324, 24}};
        for (int[] each : cases) {
            host.post("{type:'call',active:true}", start(CALL, OFFER, each[0], each[1]));
            ScreenCapturerAndroid capturer = ReflectionHelpers.getField(ScreenCaptureService.capture, "capturer");
            assertEquals(each[2] + "x" + each[3] + "@" + each[4],
                    capturer.getWidth() + "x" + capturer.getHeight() + "@" + capturer.getFramerate());
            host.post("{type:'screen-stop',id:'" + CALL + "'}");
        }
    }

    @Test
    public void holdsAtMostOneHundredCandidatesUntilTheOfferIsApplied() throws Exception {
        // 150 candidates arrive in the same batch as the offer, and only 100 are kept while the
        // offer is pending. A candidate sent after the offer is applied is added beyond that cap,
        // giving 101.
        String[] messages = new String[152];
        messages[0] = "{type:'call',active:true}";
        messages[1] = start(CALL, OFFER, 1920, 30);
        for (int i = 2; i < messages.length; i++) messages[i] = ice(i);
        host.post(messages);
        Object peer = ReflectionHelpers.getField(ScreenCaptureService.capture, "peer");
        assertEquals(100, ((List<?>) ReflectionHelpers.getField(peer, "remoteCandidates")).size());
        host.post(ice(200));
        assertEquals(101, ((List<?>) ReflectionHelpers.getField(peer, "remoteCandidates")).size());
    }

    @Test
    public void takesCandidatesAndTheStopForTheCallIdInCapitals() throws Exception {
        // The call id in capitals is accepted for start, for a candidate and for stop.
        String upper = CALL.toUpperCase();
        host.post("{type:'call',active:true}", start(upper, OFFER, 1920, 30),
                new JSONObject(ice(1)).put("id", upper).toString());
        Object peer = ReflectionHelpers.getField(ScreenCaptureService.capture, "peer");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(peer, "remoteCandidates")).size());
        host.post("{type:'screen-stop',id:'" + upper + "'}");
        assertSaw("service stopped ScreenCaptureService");
    }

    @Test
    public void lateCallbacksAfterAStopDoNothing() throws Exception {
        // When stop comes in the same batch as start, the service is never started and a single
        // event is sent.
        host.post("{type:'call',active:true}", start(CALL, OFFER, 1920, 30), "{type:'screen-stop',id:'" + CALL + "'}");
        assertFalse(saw("service started ScreenCaptureService"));
        assertEquals(1, screen().size());
        host.post(start(CALL, OFFER, 1920, 30));
        ScreenCapture share = ScreenCaptureService.capture;
        host.post("{type:'screen-stop',id:'" + CALL + "'}");
        host.events.clear();
        // begin and fail called on a share that has already been stopped add no events.
        share.begin();
        share.fail("late");
        host.settle();
        assertEquals("[]", host.events.toString());
    }
}
