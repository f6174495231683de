/*
 * Hosts a full-screen WebView that loads the app's mobile page and connects it to native features.
 * The page posts JSON messages through a KrugMobile web-message listener, and a switch on their
 * "type" hands them to auth storage, downloads, screen capture, calls, updates and push. Native
 * code answers by running evaluateJavascript, which dispatches window events. The flags
 * notificationReady and authReady are reset at every page start and set only when the page posts
 * push-open or auth-ready, so notification and auth-return data waits in the current intent until
 * then. Pending web permission requests and file-chooser callbacks sit in fields between launching
 * a system screen and getting its result.
 */
package ru.vellalor.krug;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * Used only as the allowed-origin set for the message listener; the origin check below spells
     * out the same scheme and host on its own, so both must change together.
     */
    private static final String ORIGIN = "https://app.example";
    /**
     * One dark colour shared by the WebView, its host frame and the offline panel, so every area
     * around the page matches.
     */
    private static final int SURFACE = Color.rgb(42, 44, 49);
    private final Downloads downloads = new Downloads(this);
    private WebView web;
    private ScreenCapture screen;
    /**
     * True between onResume and onPause; it gates media permissions, screen sharing, update
     * download and install, and starting the voice service.
     */
    private boolean active;
    /**
     * Set only by the page's "call" message; ScreenCapture reads it live through the supplier
     * passed at 150.
     */
    private boolean callActive;
    private PushRegistration push;
    private AppUpdates updates;
    /**
     * At most one pending web media request, kept from the system dialog launch until its result;
     * a newer request denies the older one first.
     */
    private PermissionRequest media;
    /**
     * Pending file-input callback; every path below answers a stored callback once, with null on
     * cancel, replacement, failure or destroy.
     */
    private ValueCallback<Uri[]> chooser;
    private FrameLayout host;
    /**
     * The error panel currently laid over the WebView, or null when none is shown.
     */
    private LinearLayout offline;
    private boolean notificationReady;
    private boolean authReady;
    private BrowserAuth browserAuth;

    /**
     * Ignores the per-permission result map and rechecks what is held now, granting only resources
     * whose Android permission is granted. For example, the page asks for audio and video and the
     * user allows only the microphone: the request is granted with audio capture alone. If nothing
     * is held it is denied. media is cleared first, so a later cancel or destroy does not touch a
     * request that has already been answered.
     */
    private final ActivityResultLauncher<String[]> permissions = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                PermissionRequest request = media;
                media = null;
                if (request == null) return;
                ArrayList<String> granted = new ArrayList<>();
                for (String resource : request.getResources()) {
                    String permission = permission(resource);
                    if (permission != null
                            && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        granted.add(resource);
                    }
                }
                if (granted.isEmpty()) request.deny();
                else request.grant(granted.toArray(new String[0]));
            });

    /**
     * On grant, fetches a push token; on refusal the page gets a plain krug-push-error event with
     * no provider detail, unlike the error callback at 124.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) token();
                else web.evaluateJavascript(
                        "window.dispatchEvent(new Event('krug-push-error'))", null);
            });

    /**
     * parseResult turns the result code and data into the Uri array, or into null when the user
     * cancelled.
     */
    private final ActivityResultLauncher<Intent> files =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (chooser == null) return;
                chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                        result.getResultCode(), result.getData()));
                chooser = null;
            });

    /**
     * Any resource other than audio or video capture maps to null, so it is dropped from the
     * permission list or leads to a deny.
     */
    private static String permission(String resource) {
        if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            return Manifest.permission.RECORD_AUDIO;
        if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            return Manifest.permission.CAMERA;
        return null;
    }

    // Only the app's own HTTPS origin on the default port is trusted.
    private static boolean trusted(Uri uri) {
        // getPort returns -1 when the URL names no port, so both an implicit and an explicit 443
        // pass; any other scheme, host or port fails.
        return "https".equals(uri.getScheme())
                && "app.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // JSONObject.quote turns each value into a quoted, escaped string literal, so quotes or
        // backslashes in a token or provider stay inside the script's strings.
        push = new PushRegistration(this, new PushRegistration.Result() {
            @Override
            public void token(String value, String provider) {
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('krug-push-token',{detail:{"
                        + "token:" + JSONObject.quote(value)
                        + ",provider:" + JSONObject.quote(provider)
                        + "}}))", null);
            }

            @Override
            public void error(String provider) {
                web.evaluateJavascript("window.dispatchEvent(new CustomEvent('krug-push-error',{detail:"
                        + JSONObject.quote(provider) + "}))", null);
            }
        });
        // The update status is placed into the script as a JSON object literal through toString;
        // the null check covers callbacks that arrive while web is not yet set.
        updates = new AppUpdates(this, status -> {
            if (web != null) web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('krug-update',{detail:"
                            + status.toString() + "}))", null);
        });
        CookieManager.getInstance().setAcceptCookie(true);

        web = new WebView(this);
        web.setBackgroundColor(SURFACE);
        host = new FrameLayout(this);
        host.setBackgroundColor(SURFACE);
        host.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(host);
        WindowInsetsControllerCompat controller =
                new WindowInsetsControllerCompat(getWindow(), host);
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);

        browserAuth = new BrowserAuth(this);

        // ScreenCapture receives a supplier instead of a snapshot, so it always sees the current
        // callActive value.
        screen = new ScreenCapture(this, () -> callActive, status -> {
            if (web == null || isDestroyed()) return;
            web.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('krug-screen',{detail:"
                            + status.toString() + "}))", null);
        });
        SafeArea.install(host);
        // The page needs JavaScript and DOM storage. File and content URLs are blocked, plain HTTP
        // content on the HTTPS page is refused, and media may play without a user gesture.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Keeps inside the WebView only top-level navigations to the app's origin whose path is
        // exactly /krug/mobile. The query is not part of the path, so /krug/mobile?x=1 stays,
        // while /krug/mobile/ goes to external. Subframe navigations return true and are blocked
        // without opening anything.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (trusted(uri) && "/krug/mobile".equals(uri.getPath()) && request.isForMainFrame()) {
                    return false;
                }
                if (request.isForMainFrame()) external(uri);
                return true;
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of subresources or subframes leave the page as it is; only a failed
                // main-frame load shows the panel.
                if (!request.isForMainFrame()) return;
                // Removes the previous panel so repeated errors do not stack views.
                if (offline != null) host.removeView(offline);
                LinearLayout box = new LinearLayout(MainActivity.this);
                box.setOrientation(LinearLayout.VERTICAL);
                // Converts 24 dp to pixels; at density 2.0 this is 48 px on each side.
                int padding = Math.round(24 * getResources().getDisplayMetrics().density);
                box.setPadding(padding, padding, padding, padding);
                box.setGravity(Gravity.CENTER_VERTICAL);
                box.setBackgroundColor(SURFACE);
                TextView message = new TextView(MainActivity.this);
                message.setText("Не удалось открыть Круг. Проверь подключение к интернету.");
                message.setTextColor(Color.WHITE);
                message.setTextSize(17);
                Button retry = new Button(MainActivity.this);
                retry.setText("Повторить");
                retry.setOnClickListener(value -> {
                    host.removeView(box);
                    // Clears offline only if it still points to this box, because a later error
                    // may already have replaced it with a new panel.
                    if (offline == box) offline = null;
                    web.loadUrl("https://app.example/krug/mobile");
                });
                box.addView(message);
                box.addView(retry);
                offline = box;
                host.addView(box, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Every new load resets readiness, so the page must post push-open or auth-ready
                // again before pending intent data is delivered; this also removes any offline
                // panel when a retry starts.
                notificationReady = false;
                authReady = false;
                if (offline != null) {
                    host.removeView(offline);
                    offline = null;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes cookies to storage after each load; onPause does the same.
                CookieManager.getInstance().flush();
                // The page is told the capabilities after each load, on a "capabilities" message
                // and before each token request.
                capabilities();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The work runs on the UI thread, where media and the launcher are used. The
                // request is denied if its origin fails the check or the activity is not resumed.
                runOnUiThread(() -> {
                    if (!trusted(request.getOrigin()) || !active) {
                        request.deny();
                        return;
                    }
                    if (media != null) media.deny();
                    media = request;
                    ArrayList<String> permissions = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        String permission = permission(resource);
                        if (permission != null) permissions.add(permission);
                    }
                    if (permissions.isEmpty()) {
                        request.deny();
                        media = null;
                        return;
                    }
                    // Maps the web resources to Android permissions, e.g. audio plus video gives
                    // RECORD_AUDIO and CAMERA; the answer arrives in the launcher at 63.
                    MainActivity.this.permissions.launch(permissions.toArray(new String[0]));
                });
            }
            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Only the current request is cleared; a cancel for an older one leaves the
                // pending request in place.
                if (media == request) media = null;
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A new chooser first answers the previous one with null, so the older input is
                // released.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                // If no activity can handle the chooser intent, the callback gets null at once;
                // true is still returned because the callback has been dealt with here.
                try {
                    files.launch(params.createIntent());
                } catch (Exception ignored) {
                    chooser.onReceiveValue(null);
                    chooser = null;
                }
                return true;
            }
        });
        // Without WEB_MESSAGE_LISTENER support no KrugMobile object is added; the page still
        // loads, but no message below can reach native code.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Bridge for messages posted by the page through the KrugMobile object.
            WebViewCompat.addWebMessageListener(web, "KrugMobile",
                    Collections.singleton(ORIGIN),
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        // Drops messages after destroy and from subframes, and checks the sender
                        // origin again on top of the allowed-origin set.
                        if (isDestroyed() || !isMainFrame || !trusted(sourceOrigin)) return;
                        try {
                            // Each message is a JSON object with a "type"; unknown types fall
                            // through, and any exception such as malformed JSON is ignored.
                            JSONObject value = new JSONObject(message.getData());
                            switch (value.optString("type")) {
                                case "open":
                                    // external applies its own HTTPS and user-info filter to the
                                    // URL.
                                    external(Uri.parse(value.optString("url")));
                                    break;
                                case "auth-store":
                                    browserAuth.save(value.optJSONObject("request"));
                                    break;
                                case "auth-clear":
                                    browserAuth.clear();
                                    break;
                                // Answers with the stored auth request, or null if none, and then
                                // delivers any browser return waiting in the current intent.
                                case "auth-ready":
                                    authReady = true;
                                    JSONObject pending = browserAuth.read();
                                    web.evaluateJavascript(
                                            "window.dispatchEvent(new CustomEvent('krug-auth-pending',{detail:"
                                                    + (pending == null
                                                    ? "null"
                                                    : pending.toString()) + "}))",
                                            null);
                                    openAuthReturn();
                                    break;
                                case "download":
                                    downloads.start(value);
                                    break;
                                case "background":
                                    moveTaskToBack(true);
                                    break;
                                case "conversation":
                                    PushContext.conversation = PushContext.route(
                                            value.optString("path"));
                                    break;
                                case "push-open":
                                    // Marks the page ready and delivers notification data that may
                                    // have arrived before the page could take it.
                                    notificationReady = true;
                                    openNotification();
                                    break;
                                case "call-dismiss":
                                    CallNotifications.dismiss(this, CallNotifications.id(
                                            value.optString("id")));
                                    break;
                                case "capabilities":
                                    capabilities();
                                    break;
                                case "screen-start":
                                    // Refused with an error event carrying the request id unless
                                    // the activity is resumed and a call is active.
                                    if (!active || !callActive) web.evaluateJavascript(
                                            "window.dispatchEvent(new CustomEvent('krug-screen',{detail:"
                                                    + "{id:" + JSONObject.quote(value.optString("id"))
                                                    + ",type:'error',message:"
                                                    + "'Вернись в активный разговор перед "
                                                    + "показом экрана.'}}))", null);
                                    else screen.start(value);
                                    break;
                                case "screen-ice":
                                    screen.ice(value);
                                    break;
                                case "screen-stop":
                                    screen.stop(value);
                                    break;
                                case "update-check":
                                    updates.check(value.optBoolean("force"));
                                    break;
                                case "update-download":
                                    if (active) updates.download();
                                    break;
                                case "update-install":
                                    if (active) updates.install();
                                    break;
                                case "call":
                                    // Starts the foreground voice service only while resumed; if
                                    // startup throws, the page gets krug-background-voice-error.
                                    // When the call ends, screen sharing and the service are
                                    // stopped. A call that becomes active while paused starts
                                    // nothing here.
                                    callActive = value.optBoolean("active");
                                    updates.setInCall(callActive);
                                    if (callActive && active) {
                                        try {
                                            startForegroundService(new Intent(
                                                    this, VoiceService.class));
                                        } catch (RuntimeException ignored) {
                                            web.evaluateJavascript(
                                                    "window.dispatchEvent(new Event('krug-background-voice-error'))",
                                                    null);
                                        }
                                    } else if (!callActive) {
                                        screen.stop();
                                        stopService(new Intent(this, VoiceService.class));
                                    }
                                    break;
                                case "push-enable":
                                    // From Android 13, POST_NOTIFICATIONS is a runtime permission,
                                    // so it is requested when missing; otherwise a token is
                                    // fetched at once.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                            && checkSelfPermission(Manifest.permission
                                            .POST_NOTIFICATIONS)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        notificationPermission.launch(
                                                Manifest.permission.POST_NOTIFICATIONS);
                                    } else {
                                        token();
                                    }
                                    break;
                                case "push-status":
                                    // Fetches a token again only if push was enabled before and
                                    // notifications are allowed; otherwise it does nothing.
                                    if (push.enabled()
                                            && (Build.VERSION.SDK_INT
                                            < Build.VERSION_CODES.TIRAMISU
                                            || checkSelfPermission(Manifest.permission
                                            .POST_NOTIFICATIONS)
                                            == PackageManager.PERMISSION_GRANTED)) {
                                        token();
                                    }
                                    break;
                                case "push-disable":
                                    // Cancels active notifications on the krug-messages channel by
                                    // tag and id; notifications on other channels remain.
                                    push.disable();
                                    notificationReady = false;
                                    CallNotifications.clear(this);
                                    NotificationManager manager = (NotificationManager)
                                            getSystemService(NOTIFICATION_SERVICE);
                                    for (StatusBarNotification stored :
                                            manager.getActiveNotifications()) {
                                        if ("krug-messages".equals(
                                                stored.getNotification().getChannelId())) {
                                            manager.cancel(stored.getTag(), stored.getId());
                                        }
                                    }
                                    break;
                                case "push-owner":
                                    // The stored owner is later compared with the owner extra of a
                                    // notification intent in openNotification.
                                    getSharedPreferences("push", MODE_PRIVATE)
                                            .edit()
                                            .putString("owner", value.optString("owner"))
                                            .apply();
                                    break;
                            }
                        } catch (Exception ignored) { }
                    });
        }
        // Back presses never finish the activity here; the page gets krug-back and decides what to
        // do.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                web.evaluateJavascript(
                        "window.dispatchEvent(new Event('krug-back'))", null);
            }
        });
        web.loadUrl("https://app.example/krug/mobile");
    }

    /**
     * Announces capabilities first, then asks for a token; the result comes through the Result
     * callbacks set at 114.
     */
    private void token() {
        capabilities();
        push.enable();
    }

    /**
     * Sets the global object before firing the event, so listeners can read it when the event
     * runs.
     */
    private void capabilities() {
        if (web != null) web.evaluateJavascript(
                "window.KrugMobileCapabilities={screen:true,calls:true,authReturn:true};"
                        + "window.dispatchEvent(new Event('krug-capabilities'))", null);
    }

    /**
     * Sends a download's id and status to the page as quoted strings; nothing is sent once the
     * activity is destroyed.
     */
    void downloadResult(String id, String status) {
        if (isDestroyed()) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('krug-download',{detail:{id:"
                + JSONObject.quote(id)
                + ",status:" + JSONObject.quote(status) + "}}))", null);
    }

    private void external(Uri uri) {
        if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception ignored) {
            Toast.makeText(this, "Не найден браузер для открытия ссылки",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Delivers only if the page is ready, the routed path is non-empty, an owner is stored and the
     * intent's owner equals it. For example, stored "u1" and intent owner "u2" delivers nothing
     * and keeps the extras. After delivery the extras are removed, so a later push-open does not
     * replay the same notification.
     */
    private void openNotification() {
        if (!notificationReady) return;
        Intent data = getIntent();
        String path = PushContext.route(data.getStringExtra("path"));
        String expectedOwner = getSharedPreferences("push", MODE_PRIVATE)
                .getString("owner", "");
        String owner = data.getStringExtra("owner");
        if (path.isEmpty() || expectedOwner.isEmpty() || !expectedOwner.equals(owner)) return;
        String callId = CallNotifications.id(data.getStringExtra("callId"));
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('krug-push-open',{detail:"
                + JSONObject.quote(path) + "}))", null);
        if (!callId.isEmpty()) {
            CallNotifications.dismiss(this, callId);
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent('krug-call-open',{"
                    + "detail:{id:" + JSONObject.quote(callId)
                    + ",answer:" + data.getBooleanExtra("answer", false) + "}}))", null);
        }
        data.removeExtra("path");
        data.removeExtra("owner");
        data.removeExtra("callId");
        data.removeExtra("answer");
    }

    /**
     * Clearing the intent data after reading the request id sends each auth return to the page
     * only once.
     */
    private void openAuthReturn() {
        if (!authReady || web == null || isDestroyed()) return;
        Intent data = getIntent();
        String id = BrowserAuth.requestId(data.getData());
        if (id.isEmpty()) return;
        data.setData(null);
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('krug-auth-return',{"
                + "detail:{id:" + JSONObject.quote(id) + "}}))", null);
    }

    @Override
    protected void onNewIntent(Intent value) {
        super.onNewIntent(value);
        // setIntent lets getIntent in both delivery methods see this intent; each still waits for
        // its own readiness flag.
        setIntent(value);
        openAuthReturn();
        openNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the app as in the foreground, both for this activity and for the shared
        // PushContext flag.
        active = true;
        PushContext.foreground = true;
        if (web != null) {
            web.onResume();
            // Resumes WebView timers and media, then tells the page it is visible again.
            web.evaluateJavascript("window.dispatchEvent(new Event('krug-resume'))", null);
        }
    }

    @Override
    protected void onPause() {
        // Flags are cleared and cookies written before the superclass pauses.
        active = false;
        PushContext.foreground = false;
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops capture, updates, push and the voice service, and answers any pending media
        // request or file chooser before the WebView is destroyed.
        if (screen != null) screen.stop();
        if (updates != null) updates.dispose();
        if (push != null) push.dispose();
        stopService(new Intent(this, VoiceService.class));
        if (media != null) media.deny();
        if (chooser != null) chooser.onReceiveValue(null);
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
