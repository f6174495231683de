/*
 * Runs a single JUnit test from main so that all the work happens inside Robolectric's Android
 * environment, then replays standard input as Host calls. The test seeds the server from a JSON
 * file and sets the session cookie on both origins before building Host, so the activity starts
 * signed in. It then prints startup events, and for each line that is not blank or a "#" comment,
 * it echoes the line, runs step and prints only the events appended since the previous print.
 */
package ru.vellalor.krug.host;

import android.webkit.CookieManager;
import android.webkit.PermissionRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity run in Robolectric, its host, beside the Krug server stand-in
 * (seeded from stubs/host/seed.json, signed in as its "signedIn" session). Each line of standard
 * input is one step; everything the host then sees is printed:
 * <pre>
 * {"type":"capabilities"}        the page posts this message to the KrugMobile bridge
 * push fcm|rustore {data}        a data push reaches KrugMessagingService or KrugRuStoreMessagingService
 * token fcm|rustore              the push service hands the app a new token
 * tap KEY [ACTION]               taps a notification (KEY as printed) or one of its actions, or a button
 * open URI                       the browser opens a link, e.g. krug://auth/return?id=UUID
 * go URL | frame URL             the page navigates its main frame or a sub-frame
 * media audio|video ...          the page asks for the microphone or camera
 * upload                         the page's file input opens the chooser
 * back | home | offline | online the user presses back or goes home; the network drops or returns
 * </pre>
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        // main itself never touches Android classes; the runner sets up the sandbox and the
        // session runs inside it.
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Exit status 0 only when the session test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            // The seed path can be overridden with the krug.seed system property.
            JSONObject seed = new JSONObject(Files.readString(Path.of(System.getProperty("krug.seed", "stubs/host/seed.json"))));
            KrugServer server = KrugServer.start(seed);
            for (String origin : new String[] {"https://krug.example", "https://vellalor.ru"}) {
                CookieManager.getInstance().setCookie(origin, "session=" + seed.optString("signedIn"));
            }
            Host host = new Host(server);
            int printed = print(host, 0);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    step(host, line);
                } catch (Exception e) {
                    System.out.println("error " + e);
                }
                printed = print(host, printed);
            }
        }
    }

    /**
     * Prints events from index from onward and returns the new size, so the next call starts where
     * this one ended.
     */
    private static int print(Host host, int from) {
        for (int i = from; i < host.events.size(); i++) System.out.println("  " + host.events.get(i));
        return host.events.size();
    }

    private static void step(Host host, String line) throws Exception {
        if (line.startsWith("{")) {
            host.post(line);
            return;
        }
        // Splits into at most three words so a push's JSON, which may contain spaces, stays whole
        // in words[2]. rest is the line minus its first word.
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 1 ? line.substring(words[0].length()).trim() : "";
        switch (words[0]) {
            case "push" -> {
                JSONObject data = new JSONObject(words[2]);
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, data.getString(key));
                }
                host.push(words[1], map);
            }
            case "token" -> host.newToken(rest);
            case "tap" -> {
                // The action is everything after the key, so an action title may contain spaces.
                if (!host.tap(words[1], words.length > 2 ? words[2] : null)) System.out.println("  nothing to tap: " + rest);
            }
            case "open" -> host.open(rest);
            case "go" -> host.navigate(rest, true);
            case "frame" -> host.navigate(rest, false);
            // Each audio or video word becomes its PermissionRequest resource, and other words
            // pass through unchanged. For example, "media audio video" asks for both capture
            // resources.
            case "media" -> host.media(Host.PAGE, rest.replace("audio", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    .replace("video", PermissionRequest.RESOURCE_VIDEO_CAPTURE).split("\\s+"));
            case "upload" -> host.upload();
            case "back" -> host.back();
            case "home" -> host.home();
            case "offline" -> host.offline();
            case "online" -> host.online();
            default -> System.out.println("  unknown step: " + line);
        }
    }
}
