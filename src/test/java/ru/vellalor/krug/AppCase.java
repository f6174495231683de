/*
 * Each test gets a fresh server seeded from SEED, session cookies set on both origins before Host
 * builds the activity, and a Host that has already settled. After the test, the activity is
 * destroyed and PushContext.conversation is reset so static state does not carry into the next
 * test. The helpers read host.events: take pulls out the scripts for one event and clears the log,
 * while saw and assertSaw search event text for a substring.
 */
package ru.vellalor.krug;

import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.vellalor.krug.host.Host;
import ru.vellalor.krug.host.KrugServer;

/** MainActivity started by the host as the launcher starts it, signed in as anna on the Krug server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Call ids in the seed: CALL is ringing, ENDED is already over, and OTHER is a second ringing
     * call from a different caller.
     */
    static final String CALL = "3f2b8c1e-7a4d-4e1b-9c6f-2d8e5a7b9c01";
    static final String ENDED = "3f2b8c1e-7a4d-4e1b-9c6f-2d8e5a7b9c02";
    static final String OTHER = "3f2b8c1e-7a4d-4e1b-9c6f-2d8e5a7b9c03";
    static final String FILE = "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d";
    /**
     * Written in lenient JSON with unquoted keys and single quotes, which org.json's JSONObject
     * parser accepts.
     */
    private static final String SEED = "{users:[{id:'anna',name:'Анна',session:'session-anna'},"
            + "{id:'boris',name:'Борис',session:'session-boris'},{id:'carol',name:'Кира',session:'session-carol'}],"
            + "calls:[{id:'" + CALL + "',caller:'boris',callee:'anna',state:'ringing'},"
            + "{id:'" + ENDED + "',caller:'boris',callee:'anna',state:'ended'},"
            + "{id:'" + OTHER + "',caller:'carol',callee:'anna',state:'ringing'}],"
            + "media:[{id:'" + FILE + "',text:'Файл из Круга'}]}";
    KrugServer server;
    Host host;

    @Before
    public void startApp() throws Exception {
        server = KrugServer.start(new JSONObject(SEED));
        signIn("session-anna");
        host = new Host(server);
    }

    @After
    public void closeApp() {
        // Takes the activity through pause, stop and destroy so its teardown callbacks run.
        host.controller.pause().stop().destroy();
        // Static, so it is reset here or the next test would start with this test's value.
        PushContext.conversation = "";
    }

    static void signIn(String session) {
        // Both origins get the same session, so requests to either of them are signed in.
        CookieManager.getInstance().setCookie("https://krug.example", "session=" + session);
        CookieManager.getInstance().setCookie("https://vellalor.ru", "session=" + session);
    }

    /** The scripts evaluated since the last call, dispatching the given event. */
    List<String> take(String event) {
        List<String> found = new ArrayList<>();
        for (String seen : host.events) {
            // Matches the event name in single quotes anywhere in the script, and substring(7)
            // drops the "script " prefix.
            if (seen.startsWith("script ") && seen.contains("'" + event + "'")) found.add(seen.substring(7));
        }
        // Clears all events, not only the matched scripts, so the next take or saw sees only what
        // happens afterwards.
        host.events.clear();
        return found;
    }

    boolean saw(String text) {
        for (String seen : host.events) if (seen.contains(text)) return true;
        return false;
    }

    void assertSaw(String text) {
        assertTrue(text + " in " + host.events, saw(text));
    }

    static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Arguments alternate key, value; for example, data("type", "call") gives {type=call}. An
        // odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    static String ahead(int seconds) {
        // Unix time in whole seconds plus the offset, as a string; ahead(60) is one minute from
        // now.
        return String.valueOf(System.currentTimeMillis() / 1000 + seconds);
    }

    /** Registers push for anna with FCM, as the page does. */
    void enablePush() {
        // Both messages are posted in one call, so they reach the bridge back to back and settle
        // runs once after both.
        host.post("{type:'push-owner',owner:'anna'}", "{type:'push-enable'}");
    }
}
