/*
 * Checks what MainActivity does around its WebView. It covers the page loaded, the background
 * colour and system-bar padding, and the forwarding of back and resume to the page. It also covers
 * which navigations stay inside, go to the browser or are blocked, the KrugMobile message bridge,
 * the offline overlay, media permissions, file upload and moving the task back. Page messages go
 * in through host.post, and replies come out as dispatched events read with take or as lines in
 * host.events.
 */
package ru.vellalor.krug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.WebMessageCompat;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.vellalor.krug.host.Host;
import ru.vellalor.krug.host.SystemWebView;

public class MainActivityTest extends AppCase {
    @Test
    public void opensTheDarkPageWithSafeAreaBackResumeAndPause() throws Exception {
        assertEquals("https://app.example/krug/mobile", host.webView().getLastLoadedUrl());
        // The WebView background is expected to be this dark colour.
        assertEquals(Color.rgb(42, 44, 49), host.webView().getBackgroundColor());
        View content = (View) host.web.getParent();
        // System-bar insets of 40 at the top and 20 at the bottom become padding on the WebView's
        // parent, so page content stays clear of the bars.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20)).build());
        assertEquals(40, content.getPaddingTop());
        assertEquals(20, content.getPaddingBottom());
        host.events.clear();
        // Back is handed to the page as a single krug-back event, and the activity stays resumed
        // instead of finishing.
        host.back();
        assertEquals(1, take("krug-back").size());
        assertEquals(Lifecycle.State.RESUMED, host.activity.getLifecycle().getCurrentState());
        // PushContext.foreground follows the lifecycle: it is false after pause and true after
        // resume. Resume also sends krug-resume once.
        host.controller.pause();
        assertFalse(PushContext.foreground);
        host.controller.resume();
        host.settle();
        assertEquals(1, take("krug-resume").size());
        assertTrue(PushContext.foreground);
    }

    @Test
    public void keepsTheAppInTheWebViewAndSendsOtherLinksToTheBrowser() throws Exception {
        host.events.clear();
        // Only the exact origin and path stay in the WebView. Another port or another path on the
        // same host opens in the browser, and a subframe from another origin is blocked.
        host.navigate("https://app.example/krug/mobile", true);
        assertSaw("page loads https://app.example/krug/mobile");
        host.navigate("https://app.example:8443/krug/mobile", true);
        host.navigate("https://app.example/krug/other", true);
        assertSaw("browser https://app.example:8443/krug/mobile");
        assertSaw("browser https://app.example/krug/other");
        host.navigate("https://ads.example/frame", false);
        assertSaw("frame blocked https://ads.example/frame");
        host.events.clear();
        // open ignores plain http and links carrying user info, so neither reaches the browser.
        host.post("{type:'open',url:'http://example.org/'}", "{type:'open',url:'https://user@example.org/'}");
        assertFalse(saw("browser"));
        // checkActivities(true) makes Robolectric fail startActivity when no activity resolves the
        // intent, and the activity turns that failure into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.post("{type:'open',url:'https://example.org/'}");
        assertSaw("toast Не найден браузер для открытия ссылки");
    }

    @Test
    public void bridgeTakesOnlyTheTrustedMainFrame() throws Exception {
        host.events.clear();
        // The listener arguments are the view, the message, the source origin, the main-frame flag
        // and the reply proxy. Three cases yield no capabilities event: a message from the page
        // origin but not from the main frame, one from another origin, and a body that is not
        // JSON.
        SystemWebView.Compat.listeners.get("KrugMobile").onPostMessage(host.web,
                new WebMessageCompat("{\"type\":\"capabilities\"}"), Uri.parse("https://app.example"), false, null);
        SystemWebView.Compat.listeners.get("KrugMobile").onPostMessage(host.web,
                new WebMessageCompat("{\"type\":\"capabilities\"}"), Uri.parse("https://evil.example"), true, null);
        host.post("not json");
        assertTrue(take("krug-capabilities").isEmpty());
    }

    @Test
    public void showsOneOfflineOverlayWhoseButtonReloads() throws Exception {
        // A second offline call does not add another overlay. After Retry the page reloads and the
        // overlay is gone. A successful main-frame navigation also removes it.
        host.offline();
        host.offline();
        assertEquals("Не удалось открыть Круг. Проверь подключение к интернету. [Повторить]", host.overlay());
        host.online();
        host.events.clear();
        assertTrue(host.tap("Повторить", null));
        assertSaw("page loads https://app.example/krug/mobile");
        assertEquals("", host.overlay());
        host.offline();
        host.online();
        host.navigate("https://app.example/krug/mobile", true);
        assertEquals("", host.overlay());
    }

    @Test
    public void tellsThePageItsCapabilities() throws Exception {
        // Capabilities are sent once on start without being asked, and again on each capabilities
        // message.
        assertEquals(1, take("krug-capabilities").size());
        host.post("{type:'capabilities'}");
        assertEquals("window.KrugMobileCapabilities={screen:true,calls:true,authReturn:true};"
                + "window.dispatchEvent(new Event('krug-capabilities'))", take("krug-capabilities").get(0));
    }

    @Test
    public void grantsThePageOnlyTheMediaTheUserAllowed() throws Exception {
        // Audio and video are granted to the page origin only once the user agrees. Other origins,
        // resources such as MIDI sysex, and requests made while paused are denied.
        String[] both = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        host.media(Host.PAGE, both);
        assertSaw("page granted [android.webkit.resource.AUDIO_CAPTURE, android.webkit.resource.VIDEO_CAPTURE]");
        host.events.clear();
        host.media("https://evil.example", both);
        host.media(Host.PAGE, PermissionRequest.RESOURCE_MIDI_SYSEX);
        assertEquals("[page denied, page denied]", host.events.toString());
        host.controller.pause();
        host.media(Host.PAGE, both);
        assertSaw("page denied");
    }

    @Test
    public void refusedMediaIsDenied() throws Exception {
        host.agree = false;
        host.media(Host.PAGE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertSaw("page denied");
        assertFalse(saw("page granted"));
    }

    @Test
    public void givesThePageThePickedFileOrNull() throws Exception {
        // upload hands the page the picked file's URI, or null when the picker is refused.
        host.upload();
        assertSaw("page got files [file:");
        host.events.clear();
        host.agree = false;
        host.upload();
        assertEquals("page got files null", host.events.get(host.events.size() - 1));
    }

    @Test
    public void movesTheTaskBack() throws Exception {
        // background moves the task back without finishing the activity, leaving it CREATED.
        host.post("{type:'background'}");
        assertSaw("task moved to back");
        assertEquals(Lifecycle.State.CREATED, host.activity.getLifecycle().getCurrentState());
    }
}
