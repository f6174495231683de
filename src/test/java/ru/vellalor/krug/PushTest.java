/*
 * Exercises push registration and message notifications. enablePush sets the owner and asks for
 * notification permission. The host then chooses RuStore when the store package is installed and
 * FCM otherwise, saves provider and owner in the push preferences, and reports a krug-push-token.
 * An incoming data message must pass checks on owner, provider, expiry, route and the open
 * conversation before a notification appears. Tapping it queues a route that the page collects
 * once with push-open. PushContext.route is checked directly.
 */
package ru.vellalor.krug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppCase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read directly so the assertions can see what registration stores and what push-disable
     * removes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("push", Context.MODE_PRIVATE);

    @Test
    public void registersTheOwnerAndGivesTheFcmToken() throws Exception {
        enablePush();
        // POST_NOTIFICATIONS is requested and granted before any token is sent.
        assertSaw("REQUEST_PERMISSIONS agreed [android.permission.POST_NOTIFICATIONS]");
        List<String> tokens = take("krug-push-token");
        assertEquals(1, tokens.size());
        assertTrue(tokens.get(0), tokens.get(0).contains("provider:\"fcm\""));
        assertEquals("fcm", prefs.getString("provider", ""));
        assertEquals("anna", prefs.getString("owner", ""));
        // push-status sends the current token again.
        host.post("{type:'push-status'}");
        assertEquals(1, take("krug-push-token").size());
    }

    @Test
    public void prefersRuStoreWhenTheStoreIsOnTheDevice() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "ru.vk.store";
        shadowOf(app.getPackageManager()).installPackage(store);
        enablePush();
        // With the store installed, RuStore is chosen and FCM auto-init is switched off.
        assertTrue(take("krug-push-token").get(0).contains("provider:\"rustore\""));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // With false as the first argument, useRuStore is true for ru.vk.store and false for
        // com.android.vending.
        assertTrue(PushRegistration.useRuStore(false, "ru.vk.store"));
        assertFalse(PushRegistration.useRuStore(false, "com.android.vending"));
    }

    @Test
    public void refusedNotificationsGiveAPushError() throws Exception {
        host.agree = false;
        enablePush();
        // A refused permission gives one krug-push-error, and push-status afterwards sends no
        // token.
        assertEquals(1, take("krug-push-error").size());
        host.post("{type:'push-status'}");
        assertTrue(take("krug-push-token").isEmpty());
    }

    @Test
    public void noOwnerNoTokenAndStaleAnswersAreDropped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Permission is already granted here. Three cases send no token: push-enable without an
        // owner, an enable undone by push-disable, and an enable followed by a change of owner. So
        // an answer for a superseded request is dropped.
        host.post("{type:'push-enable'}");
        host.post("{type:'push-owner',owner:'anna'}", "{type:'push-enable'}", "{type:'push-disable'}");
        host.post("{type:'push-owner',owner:'anna'}", "{type:'push-enable'}", "{type:'push-owner',owner:'boris'}");
        assertTrue(take("krug-push-token").isEmpty());
        // Two enables for the current owner, boris, yield a single token event.
        host.post("{type:'push-enable'}", "{type:'push-enable'}");
        assertEquals(1, take("krug-push-token").size());
    }

    @Test
    public void newTokenMarksTheTokenDirty() throws Exception {
        // A new token from either provider sets tokenDirty. Clearing the preferences between the
        // two calls keeps the second check from seeing the first flag.
        host.newToken("fcm");
        assertTrue(prefs.getBoolean("tokenDirty", false));
        prefs.edit().clear().commit();
        host.newToken("rustore");
        assertTrue(prefs.getBoolean("tokenDirty", false));
    }

    @Test
    public void showsAMessageAndOpensItsRoute() throws Exception {
        enablePush();
        host.home();
        host.push("fcm", data("owner", "anna", "expires", ahead(7200), "path", "/mail?peer=boris"));
        // The channel is krug-messages and the text is generic. The tag is the rebuilt route, with
        // box=personal added for a peer link.
        assertSaw("notification /mail?box=personal&peer=boris [krug-messages] Круг Края: "
                + "Новое сообщение. Открой Круг, чтобы прочитать.");
        assertTrue(host.tap("/mail?box=personal&peer=boris", null));
        host.post("{type:'push-open'}");
        // push-open delivers the tapped route once; the slash appears escaped with a backslash
        // because JSONObject quotes it that way. A second push-open gets nothing.
        assertEquals(List.of("window.dispatchEvent(new CustomEvent('krug-push-open',{detail:\"\\/mail?box=personal&peer=boris\"}))"),
                take("krug-push-open"));
        host.post("{type:'push-open'}");
        assertTrue(take("krug-push-open").isEmpty());
    }

    @Test
    public void opensNothingForAnotherOwner() throws Exception {
        enablePush();
        host.home();
        host.push("fcm", data("owner", "anna", "expires", ahead(60), "path", "/mail?group=g1"));
        host.tap("/mail?tab=groups&group=g1", null);
        // A route tapped for anna is not opened once the owner has changed to boris.
        host.post("{type:'push-owner',owner:'boris'}", "{type:'push-open'}");
        assertTrue(take("krug-push-open").isEmpty());
    }

    @Test
    public void dropsMessagesForOthersExpiredBadOrAlreadyOpen() throws Exception {
        enablePush();
        // The open conversation is set to the boris chat while the page is in front. None of the
        // pushes below notifies. They come from another provider, are for another owner, have
        // expired, have an unparseable expiry, carry an absolute link, or are for that
        // conversation. After home, the same boris message does notify.
        host.post("{type:'conversation',path:'/mail?peer=boris'}");
        host.push("rustore", data("owner", "anna", "expires", ahead(60), "path", "/mail?peer=carol"));
        host.push("fcm", data("owner", "boris", "expires", ahead(60), "path", "/mail?peer=carol"));
        host.push("fcm", data("owner", "anna", "expires", ahead(-1), "path", "/mail?peer=carol"));
        host.push("fcm", data("owner", "anna", "expires", "soon", "path", "/mail?peer=carol"));
        host.push("fcm", data("owner", "anna", "expires", ahead(60), "path", "https://evil.example/mail?peer=carol"));
        host.push("fcm", data("owner", "anna", "expires", ahead(60), "path", "/mail?peer=boris"));
        assertFalse(saw("notification"));
        host.home();
        host.push("fcm", data("owner", "anna", "expires", ahead(60), "path", "/mail?peer=boris"));
        assertSaw("notification /mail?box=personal&peer=boris");
    }

    @Test
    public void disableForgetsTheOwnerAndCancelsMessagesAndCalls() throws Exception {
        enablePush();
        host.home();
        host.push("fcm", data("owner", "anna", "expires", ahead(60), "path", "/mail?peer=boris"));
        host.push("fcm", data("kind", "call", "event", "call:" + CALL, "owner", "anna", "expires", ahead(60),
                "path", "/mail?peer=boris"));
        // Both the message and the call are showing before push-disable. Afterwards none are,
        // owner and provider are gone, and a later push for anna is not shown.
        assertEquals(2, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        host.post("{type:'push-disable'}");
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertFalse(prefs.contains("owner"));
        assertFalse(prefs.contains("provider"));
        host.push("fcm", data("owner", "anna", "expires", ahead(60), "path", "/mail?peer=boris"));
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void routeRebuildsOnlyMailLinks() {
        // A group link becomes tab=groups with the group name encoded, the space as %20, and the
        // group takes precedence over peer. A peer link becomes box=personal.
        assertEquals("/mail?tab=groups&group=g%201", PushContext.route("/mail?peer=p&group=g 1"));
        assertEquals("/mail?box=personal&peer=p", PushContext.route("/mail?peer=p"));
        // Anything else gives an empty string: a protocol-relative link, a path other than /mail,
        // an empty peer, a 2048-character peer, and null.
        assertEquals("", PushContext.route("//evil.example/mail?peer=p"));
        assertEquals("", PushContext.route("/inbox?peer=p"));
        assertEquals("", PushContext.route("/mail?peer="));
        assertEquals("", PushContext.route("/mail?peer=" + "p".repeat(2048)));
        assertEquals("", PushContext.route(null));
    }
}
