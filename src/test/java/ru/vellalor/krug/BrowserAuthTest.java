/*
 * Covers the hand-off of a browser sign-in request between the page and the app. auth-store keeps
 * a request in the browser-auth preferences, and auth-clear drops it. auth-ready makes the host
 * send any stored request as krug-auth-pending and any return link as krug-auth-return. Return
 * links arrive either while running, via host.open, or in the launch intent, and are held until
 * the page reports ready. The static checks BrowserAuth.valid and BrowserAuth.requestId are also
 * exercised directly.
 */
package ru.vellalor.krug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.vellalor.krug.host.Host;

public class BrowserAuthTest extends AppCase {
    /**
     * A lower-case UUID. The same value in capitals is rejected both by requestId and by
     * auth-store.
     */
    private static final String ID = "0f0e0d0c-0b0a-4909-8807-060504030201";
    /**
     * This verifier is 64 characters long. The two-character "ab" verifier is expected to fail
     * valid.
     */
    private static final String VERIFIER = "ab".repeat(32);

    private static JSONObject request(String id, int ttlSeconds) throws Exception {
        // expires is an ISO-8601 instant ttlSeconds from now, so a negative ttl yields a request
        // that has already expired.
        return new JSONObject().put("id", id).put("verifier", VERIFIER).put("consentToken", "cd".repeat(32))
                .put("expires", Instant.now().plusSeconds(ttlSeconds).toString());
    }

    private void store(JSONObject request) throws Exception {
        host.post(new JSONObject().put("type", "auth-store").put("request", request).toString());
    }

    @Test
    public void keepsTheRequestEncryptedAndHandsItToTheReadyPage() throws Exception {
        store(request(ID, 300));
        String saved = RuntimeEnvironment.getApplication().getSharedPreferences("browser-auth", Context.MODE_PRIVATE)
                .getAll().toString();
        // The stored entry is keyed request, yet neither the verifier nor the id appears in the
        // raw preference values, so the value is not kept as plain text.
        assertTrue(saved, saved.contains("request"));
        assertFalse(saved.contains(VERIFIER));
        assertFalse(saved.contains(ID));
        host.post("{type:'auth-ready'}");
        String pending = take("krug-auth-pending").get(0);
        assertTrue(pending, pending.contains("\"id\":\"" + ID + "\"") && pending.contains(VERIFIER));
    }

    @Test
    public void deliversTheReturnLinkOnceTheReadyPageAsks() throws Exception {
        // A return link that arrives before the page is ready is held rather than dropped. It is
        // handed over only once, on the first auth-ready.
        host.open("krug://auth/return?id=" + ID);
        assertTrue(take("krug-auth-return").isEmpty());
        host.post("{type:'auth-ready'}");
        assertEquals("[window.dispatchEvent(new CustomEvent('krug-auth-return',{detail:{id:\"" + ID + "\"}}))]",
                take("krug-auth-return").toString());
        host.post("{type:'auth-ready'}");
        assertTrue(take("krug-auth-return").isEmpty());
        // Destroying the activity and starting a new Host from an ACTION_VIEW intent shows that a
        // link carried by the launch intent is delivered the same way.
        host.controller.pause().stop().destroy();
        host = new Host(server, new Intent(Intent.ACTION_VIEW, Uri.parse("krug://auth/return?id=" + ID)));
        host.post("{type:'auth-ready'}");
        assertEquals(1, take("krug-auth-return").size());
    }

    @Test
    public void clearsInvalidExpiredOrClearedRequests() throws Exception {
        // Each of the three auth-ready messages below yields null. The first follows a store with
        // the capitalised id, made after two valid stores. The second follows an auth-clear. The
        // third reads a one-second request after 1.1 seconds of sleep.
        store(request(ID, 400));
        store(request(ID, 300));
        store(request(ID.toUpperCase(), 300));
        host.post("{type:'auth-ready'}");
        store(request(ID, 300));
        host.post("{type:'auth-clear'}", "{type:'auth-ready'}");
        store(request(ID, 1));
        Thread.sleep(1100);
        host.post("{type:'auth-ready'}");
        assertEquals("[null, null, null]", take("krug-auth-pending").stream()
                .map(script -> script.substring(script.indexOf("detail:") + 7, script.length() - 3)).toList().toString());
        // valid rejects a past expiry, a short verifier, and an expires value that does not parse
        // as an instant.
        assertFalse(BrowserAuth.valid(request(ID, -1)));
        assertFalse(BrowserAuth.valid(request(ID, 300).put("verifier", "ab")));
        assertFalse(BrowserAuth.valid(request(ID, 300).put("expires", "tomorrow")));
        assertTrue(BrowserAuth.valid(request(ID, 300)));
    }

    @Test
    public void takesOnlyWellFormedReturnLinks() {
        assertEquals(ID, BrowserAuth.requestId(Uri.parse("krug://auth/return?id=" + ID)));
        for (String link : new String[] {"krug://other/return?id=" + ID, "krug://auth/back?id=" + ID,
                "krug://auth/return?id=" + ID + "&x=1", "krug://auth/return?id=" + ID + "#f",
                "krug://auth/return?id=" + ID.toUpperCase(), "krug://auth:1/return?id=" + ID,
                "https://auth/return?id=" + ID, "krug://auth/return?id=" + ID + "&id=" + ID}) {
            assertEquals(link, "", BrowserAuth.requestId(Uri.parse(link)));
        }
    }
}
