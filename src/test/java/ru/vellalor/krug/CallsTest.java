/*
 * Exercises incoming call notifications and the voice service. ring() pushes an FCM call message
 * for owner anna. While the app is in the background, the host fetches the call from the server
 * and posts a ringing notification named after the peer. Answer opens the call in the page after
 * push-open, and Decline ends it on the server. CallApi and CallNotifications.id are checked
 * directly, and the call message is shown to toggle VoiceService and its wake lock.
 */
package ru.vellalor.krug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class CallsTest extends AppCase {
    private void ring(String call, String peer) throws Exception {
        // The event is "call:" plus the id, which is also the notification tag the assertions use.
        // path carries the peer, and the message expires 60 seconds ahead.
        host.push("fcm", data("kind", "call", "event", "call:" + call, "owner", "anna", "expires", ahead(60),
                "path", "/mail?peer=" + peer));
    }

    @Test
    public void showsARingingCallAndAnswersIt() throws Exception {
        enablePush();
        host.home();
        ring(CALL, "boris");
        // The peer name in the notification is the one returned by the server GET that follows.
        assertSaw("notification call:" + CALL + " [krug-incoming-calls] Борис: Входящий звонок в Круге [Отклонить] [Ответить]");
        assertSaw("server GET krug.example/api/voice/calls/" + CALL + " 200");
        assertTrue(host.tap("call:" + CALL, "Ответить"));
        // After Answer, the first push-open sends exactly one krug-push-open and cancels the
        // notification. A second push-open, and a tap on the cancelled notification, produce
        // nothing.
        host.post("{type:'push-open'}");
        assertSaw("notification cancelled call:" + CALL);
        assertEquals(1, take("krug-push-open").size());
        host.post("{type:'push-open'}");
        assertTrue(host.events.isEmpty());
        host.tap("call:" + CALL, null);
        assertEquals("[]", host.events.toString());
    }

    @Test
    public void answerOpensTheCallInThePage() throws Exception {
        enablePush();
        host.home();
        ring(CALL, "boris");
        host.tap("call:" + CALL, "Ответить");
        host.post("{type:'push-open'}");
        assertSaw("script window.dispatchEvent(new CustomEvent('krug-call-open',{detail:{id:\"" + CALL + "\",answer:true}}))");
    }

    @Test
    public void endedAndDismissedCallsStayHidden() throws Exception {
        enablePush();
        host.home();
        ring(CALL, "boris");
        // A call-ended push cancels the ringing notification. call-dismiss matches the id even
        // when it is sent in capitals.
        host.push("fcm", data("kind", "call-ended", "event", "call-ended:" + CALL, "owner", "anna"));
        assertSaw("notification cancelled call:" + CALL);
        ring(OTHER, "carol");
        assertSaw("notification call:" + OTHER);
        host.post("{type:'call-dismiss',id:'" + OTHER.toUpperCase() + "'}");
        assertSaw("notification cancelled call:" + OTHER);
        host.events.clear();
        // Ringing the ended id and the dismissed id again shows no notification, so both are
        // remembered.
        ring(CALL, "boris");
        ring(OTHER, "carol");
        assertFalse(saw("notification"));
    }

    @Test
    public void showsNothingForAnEndedCallAWrongPeerOrTheForeground() throws Exception {
        enablePush();
        // While the page is in front, no server request is made at all.
        ring(CALL, "boris");
        assertFalse(saw("server"));
        host.home();
        ring(ENDED, "boris");
        ring(OTHER, "boris");
        // OTHER is fetched from the server but still not shown. After push-owner switches to
        // boris, a push for anna shows nothing either.
        assertSaw("server GET krug.example/api/voice/calls/" + OTHER + " 200");
        assertFalse(saw("notification"));
        host.post("{type:'push-owner',owner:'boris'}");
        ring(CALL, "boris");
        assertFalse(saw("notification"));
    }

    @Test
    public void declineEndsTheCallOnTheServer() throws Exception {
        enablePush();
        host.home();
        ring(CALL, "boris");
        // Decline first fetches a CSRF token, then POSTs to the call's /end endpoint.
        assertTrue(host.tap("call:" + CALL, "Отклонить"));
        assertSaw("notification cancelled call:" + CALL);
        assertSaw("server GET krug.example/api/csrf 200");
        assertSaw("server POST krug.example/api/voice/calls/" + CALL + "/end 200");
    }

    @Test
    public void callApiChecksTheOwnerTheStateAndTheSession() throws Exception {
        assertEquals("Борис", CallApi.incoming(CALL, "anna").getJSONObject("peer").getString("name"));
        // incoming and decline throw IllegalStateException with these messages when the owner
        // differs or the call has ended. An unknown call id and a session for an unknown user also
        // throw, and with no cookies the message is No session.
        assertEquals("Owner changed", assertThrows(IllegalStateException.class, () -> CallApi.incoming(CALL, "boris")).getMessage());
        assertEquals("Call ended", assertThrows(IllegalStateException.class, () -> CallApi.decline(ENDED, "anna")).getMessage());
        assertThrows(IllegalStateException.class, () -> CallApi.incoming("3f2b8c1e-7a4d-4e1b-9c6f-2d8e5a7b9c09", "anna"));
        signIn("unknown");
        assertThrows(IllegalStateException.class, () -> CallApi.incoming(CALL, "anna"));
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("No session", assertThrows(IllegalStateException.class, () -> CallApi.incoming(CALL, "anna")).getMessage());
        host.settle();
        // None of the failed calls, including the decline of an ended call, reached the /end
        // endpoint.
        assertFalse(saw("/end"));
        // id returns an empty string for anything that is not a call id, and lower-cases a
        // capitalised one.
        assertEquals("", CallNotifications.id("not-a-call"));
        assertEquals(CALL, CallNotifications.id(CALL.toUpperCase()));
    }

    @Test
    public void keepsTheVoiceServiceDuringAnActiveCall() throws Exception {
        // An active call starts VoiceService with notification #42 and takes a wake lock. Ending
        // the call stops the service and releases the lock.
        host.post("{type:'call',active:true}");
        assertSaw("service started VoiceService");
        assertSaw("notification #42 [krug-voice] Разговор в Круге");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.post("{type:'call',active:false}");
        assertSaw("service stopped VoiceService");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.events.clear();
        // While the activity is paused, the call message does not start the service.
        host.controller.pause();
        host.post("{type:'call',active:true}");
        assertFalse(saw("service started"));
    }
}
