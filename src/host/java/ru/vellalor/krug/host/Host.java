/*
 * Drives MainActivity through a Robolectric ActivityController and turns each outside action into
 * a direct call on the app, then settles. Settling turns everything that follows into text lines
 * appended to events. Every public action ends in settle, which repeatedly idles the main looper
 * and polls results, services, task, pages and observe. It stops once nothing new has happened for
 * several rounds. The counters scripts, loads and requests remember how far each recorded list has
 * been read, so each item is reported once. The shown map keeps the previous round's notifications
 * so that new posts and cancellations can be found by comparing the two rounds.
 */
package ru.vellalor.krug.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService;
import ru.vellalor.krug.KrugMessagingService;
import ru.vellalor.krug.KrugRuStoreMessagingService;
import ru.vellalor.krug.MainActivity;

/**
 * The host's part around MainActivity under Robolectric, for the start and the tests alike: it
 * plays the system WebView (page loads, the page's bridge messages, its permission and file
 * requests), runs the services the app starts and stops, answers system dialogs as the user
 * (agree), moves the task back and brings it forward, and delivers pushes, taps and links. What it
 * sees (scripts evaluated, notifications posted and cancelled, services, browsers, toasts, the
 * Krug server's requests) goes into events, in order.
 */
public final class Host {
    /**
     * The origin given as the source of every bridge message that post sends; Launcher also passes
     * it as the media request origin.
     */
    public static final String PAGE = "https://app.example";
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;
    /**
     * Appended to in order by Host; callers may clear it between steps, and observe still works
     * because it only compares sizes within one call.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * The directory, relative to the working directory, where answered create-document and
     * get-content dialogs place their files.
     */
    public final File files;
    /** How the user answers system dialogs: permissions, pickers, screen-capture consent. */
    public boolean agree = true;
    /**
     * Read by load: while false, every page load ends in onReceivedError instead of
     * onPageFinished.
     */
    private boolean online = true;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so a repeated start reuses the running instance and only
     * sends another startCommand.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keyed as observe keys notifications; insertion order keeps events in posting order, and tap
     * looks notifications up here.
     */
    private final Map<String, Notification> shown = new LinkedHashMap<>();
    private final KrugServer server;
    /**
     * The last toast object reported, compared by identity rather than by text.
     */
    private Object toast;
    /**
     * The overlay text last reported; "" means the page is shown with nothing over it.
     */
    private String screen = "";
    private int scripts;
    private int loads;
    private int requests;
    /**
     * Incremented before each startCommand, so start ids run 1, 2, 3… across all services.
     */
    private int startId;

    public Host(KrugServer server) {
        // The same main/launcher intent the home screen sends.
        this(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public Host(KrugServer server, Intent launch) {
        this.server = server;
        // Installed before the activity is built, so it is already present when setup runs the
        // activity's creation.
        AndroidKeyStoreProvider.install();
        files = new File("target/host-files");
        files.mkdirs();
        // The class name is forced onto the given intent so any launch intent reaches
        // MainActivity; setup takes the activity through create, start and resume to a visible
        // state.
        controller = Robolectric.buildActivity(MainActivity.class,
                launch.setClassName(app, MainActivity.class.getName())).setup();
        activity = controller.get();
        // The first WebView found depth-first in the decor view; every WebView action below goes
        // through it.
        web = (WebView) find(activity.getWindow().getDecorView(), WebView.class::isInstance);
        // Settles once, so the loads, scripts and notifications caused during startup are already
        // in events when the constructor returns.
        settle();
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, and the first
     * match wins, or null when nothing matches.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Requires SystemWebView.Recording to be the shadow in use for WebView, since the extracted
     * shadow is returned as that type.
     */
    public SystemWebView.Recording webView() {
        return Shadow.extract(web);
    }

    /** The page posts messages to the KrugMobile bridge, from its main frame, one right after another. */
    public void post(String... messages) {
        // The listener is looked up once for all messages. Each message arrives with PAGE as its
        // origin, marked as main frame, and with no reply proxy; without a registered listener,
        // each one only records "no bridge".
        WebViewCompat.WebMessageListener bridge = SystemWebView.Compat.listeners.get("KrugMobile");
        for (String json : messages) {
            if (bridge == null) events.add("no bridge");
            else bridge.onPostMessage(web, new WebMessageCompat(json), Uri.parse(PAGE), true, null);
        }
        // Settles only after the last message, so the messages reach the app back to back with no
        // looper work between them.
        settle();
    }

    /** The platform delivers a data push to the provider's service, off the main thread. */
    public void push(String provider, Map<String, String> data) throws InterruptedException {
        Runnable receive;
        if (provider.equals("rustore")) {
            // A fresh service instance is created for every push and is never started or destroyed
            // by Host.
            RuStoreMessagingService service = Robolectric.buildService(KrugRuStoreMessagingService.class).create().get();
            receive = () -> service.onMessageReceived(new ru.rustore.sdk.pushclient.messaging.model.RemoteMessage(data));
        } else {
            KrugMessagingService service = Robolectric.buildService(KrugMessagingService.class).create().get();
            receive = () -> service.onMessageReceived(new RemoteMessage(data));
        }
        // onMessageReceived runs on its own thread and is joined, so it is off the main looper as
        // on a device but finished before settle runs what it posted.
        Thread delivery = new Thread(receive, "push-delivery");
        delivery.start();
        delivery.join();
        settle();
    }

    /** The push service hands the app a new token. */
    public void newToken(String provider) {
        if (provider.equals("rustore")) {
            Robolectric.buildService(KrugRuStoreMessagingService.class).create().get().onNewToken("new-token");
        } else {
            Robolectric.buildService(KrugMessagingService.class).create().get().onNewToken("new-token");
        }
        settle();
    }

    /** The user taps a notification (by key), one of its actions (by title), or a button on screen. */
    public boolean tap(String name, String action) throws PendingIntent.CanceledException {
        // Observes first so shown holds the notifications active right now, even ones posted since
        // the last settle.
        observe();
        Notification notification = shown.get(name);
        if (notification != null) {
            PendingIntent target = notification.contentIntent;
            // The last action whose title equals the requested one wins; a notification with no
            // actions is treated as having an empty list.
            for (Notification.Action each : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (each.title.toString().equals(action)) target = each.actionIntent;
            }
            // If an action was named but no title matched, target is still the content intent, so
            // nothing is sent and false is returned; with action null, the content intent is sent.
            if (action != null && target == notification.contentIntent) return false;
            target.send();
        } else {
            // Reached only when name is not a notification key: name is then matched against
            // button text and action is ignored, so a key always wins over a button with the same
            // text.
            View button = find(activity.getWindow().getDecorView(),
                    view -> view instanceof Button shown && shown.getText().toString().equals(name));
            if (button == null) return false;
            button.performClick();
        }
        settle();
        return true;
    }

    /** Another app (the browser) opens a link that the app handles. */
    public void open(String uri) {
        // Delivered as a browsable VIEW intent aimed explicitly at MainActivity, reaching the
        // running activity through onNewIntent rather than a new instance.
        bringBack(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setClassName(app, MainActivity.class.getName()));
        settle();
    }

    public void back() {
        // Goes through the dispatcher, so any back callbacks the activity registered see it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle();
    }

    /** The user leaves for the home screen. */
    public void home() {
        // Pauses and stops without destroying, so bringBack can later restart the same activity.
        controller.pause().stop();
        settle();
    }

    /** The page navigates, in its main frame or a sub-frame. */
    public void navigate(String url, boolean mainFrame) {
        // When the app's client does not override, a main-frame navigation plays a full load, but
        // a sub-frame only logs. When it does override, only a sub-frame logs anything here; a
        // main-frame override shows up through whatever the app does instead.
        WebViewClient client = webView().getWebViewClient();
        if (!client.shouldOverrideUrlLoading(web, request(url, mainFrame))) {
            if (mainFrame) load(url);
            else events.add("frame loads " + url);
        } else if (!mainFrame) {
            events.add("frame blocked " + url);
        }
        settle();
    }

    /** The network drops: the page on screen fails to load. */
    public void offline() {
        // Reloads the last URL the WebView was asked to load, so that load fails with
        // ERROR_HOST_LOOKUP and the app can react.
        online = false;
        load(webView().getLastLoadedUrl());
        settle();
    }

    public void online() {
        // Only clears the flag; nothing reloads here, and the next load succeeds.
        online = true;
    }

    /** The page asks for the camera or microphone (resources such as PermissionRequest.RESOURCE_AUDIO_CAPTURE). */
    public void media(String origin, String... resources) {
        // The app's decision comes back through grant or deny and is recorded; grant records
        // exactly the array the app passes, which may be fewer resources than were asked for.
        webView().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override public String[] getResources() {
                return resources;
            }

            @Override public void grant(String[] granted) {
                events.add("page granted " + Arrays.toString(granted));
            }

            @Override public void deny() {
                events.add("page denied");
            }
        });
        settle();
    }

    /** The page's file input opens the chooser. */
    public void upload() {
        // The callback records the URIs the app hands back, or "null" when it gives none.
        // createIntent yields a GET_CONTENT for any type, which results answers with upload.txt
        // when agree holds.
        webView().getWebChromeClient().onShowFileChooser(web,
                value -> events.add("page got files " + Arrays.toString(value)),
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() {
                        return MODE_OPEN;
                    }

                    @Override public String[] getAcceptTypes() {
                        return new String[0];
                    }

                    @Override public boolean isCaptureEnabled() {
                        return false;
                    }

                    @Override public CharSequence getTitle() {
                        return null;
                    }

                    @Override public String getFilenameHint() {
                        return null;
                    }

                    @Override public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    }
                });
        settle();
    }

    /**
     * A synthetic request: always GET, with a user gesture, never a redirect, and with no headers.
     */
    private WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override public boolean isRedirect() {
                return false;
            }

            @Override public boolean hasGesture() {
                return true;
            }

            @Override public String getMethod() {
                return "GET";
            }

            @Override public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /** A page load in the WebView: it starts, then finishes, or fails while offline. */
    private void load(String url) {
        // onPageStarted always comes first, then either onPageFinished or the error, matching a
        // single load's callback order.
        WebViewClient client = webView().getWebViewClient();
        events.add("page loads " + url);
        client.onPageStarted(web, url, null);
        if (online) {
            client.onPageFinished(web, url);
            return;
        }
        // The failure is reported against the main frame of the same URL.
        client.onReceivedError(web, request(url, true), new WebResourceError() {
            @Override public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }
        });
    }

    /** Runs the system until nothing more happens and the app's own threads are done. */
    public void settle() {
        // Returns after three quiet rounds in a row or after fifteen seconds of wall time,
        // whichever comes first. For example, a round that records a notification resets quiet to
        // 0, and three idle rounds of about 20 ms each then end the loop.
        long deadline = System.currentTimeMillis() + 15_000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Non-short-circuit | makes all five pollers run every round; with || a change found
            // by results would skip services, task, pages and observe for that round.
            boolean changed = results() | services() | task() | pages() | observe();
            // A busy app thread also keeps the loop going, so work finishing off the main thread
            // is waited for even when no event appeared.
            if (changed || appThreadsBusy()) {
                quiet = 0;
            } else {
                quiet++;
            }
            // Sleeps only on rounds without changes, so a stream of changes is processed without
            // delay.
            if (!changed) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops settling early.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Counts any other thread with a frame in the app's package but outside host. A thread merely
     * blocked inside app code therefore counts as busy and keeps settle running until its
     * deadline.
     */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                if (type.startsWith("ru.vellalor.krug.") && !type.startsWith("ru.vellalor.krug.host.")) return true;
            }
        }
        return false;
    }

    /** Answers what the activity started for a result: permission requests, pickers, consent. */
    private boolean results() {
        boolean changed = false;
        // Drains every activity start recorded since the last poll, answering each one in turn.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            changed = true;
            Intent intent = next.intent;
            // A negative request code, or an intent aimed back at MainActivity, is treated as a
            // plain start and passed to started rather than answered as a dialog.
            if (next.requestCode < 0 || intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                started(intent);
                continue;
            }
            // Agreeing answers RESULT_OK with an empty intent; refusing answers RESULT_CANCELED
            // with no data.
            Intent data = agree ? new Intent() : null;
            String answer = agree ? "agreed" : "refused";
            // The permission results are read back from checkSelfPermission, not assumed. For
            // example, refusing CAMERA when it was never granted reports PERMISSION_DENIED (-1),
            // while one granted earlier still reports granted.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                if (agree) shadowOf(app).grantPermissions(names);
                int[] results = new int[names.length];
                for (int i = 0; i < names.length; i++) results[i] = app.checkSelfPermission(names[i]);
                data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                answer += " " + Arrays.toString(names);
            } else if (agree && Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
                // The created document is named by the requested title inside files; the file
                // itself is not written here.
                data.setData(Uri.fromFile(new File(files, intent.getStringExtra(Intent.EXTRA_TITLE))));
                answer += " " + data.getData();
            } else if (agree && Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                // Every agreed content pick returns files/upload.txt, whatever type was asked for.
                data.setData(Uri.fromFile(new File(files, "upload.txt")));
                answer += " " + data.getData();
            }
            String title = intent.hasExtra(Intent.EXTRA_TITLE) ? " \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\"" : "";
            // For example, "dialog android.intent.action.GET_CONTENT agreed file:…/upload.txt"; an
            // intent without an action is named by its component.
            events.add("dialog " + (intent.getAction() != null ? intent.getAction() : intent.getComponent()) + title + " " + answer);
            // The original intent goes back with the result so the activity can match it to the
            // request it made.
            shadowOf(activity).receiveResult(intent, agree ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        return changed;
    }

    /**
     * A start aimed at MainActivity brings the activity back; a VIEW intent counts as a browser
     * opening its data; anything else is logged whole.
     */
    private void started(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            bringBack(intent);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            events.add("browser " + intent.getData());
        } else {
            events.add("activity " + intent);
        }
    }

    /** The system hands the running activity an intent and brings it to the front. */
    private void bringBack(Intent intent) {
        // Clears the shadow's moved-to-back flag so task does not stop the activity again on the
        // next round of settle.
        ReflectionHelpers.setField(shadowOf(activity), "isTaskMovedToBack", false);
        // Restart, then the new intent, then resume, as the system delivers onNewIntent to a
        // stopped activity before it resumes; each step is skipped when the activity is already
        // past it.
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) controller.restart();
        controller.newIntent(intent);
        if (activity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) controller.resume();
        events.add("activity brought to front");
    }

    /**
     * Acts once per moveTaskToBack: after the stop, the activity is no longer started, so later
     * rounds return false even though the flag stays set.
     */
    private boolean task() {
        if (!shadowOf(activity).isTaskMovedToBack()
                || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return false;
        events.add("task moved to back");
        controller.pause().stop();
        return true;
    }

    /**
     * Started services are handled before stopped ones, so a start and stop in the same round ends
     * with the service destroyed.
     */
    private boolean services() {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            changed = true;
            Class<? extends Service> type = serviceClass(intent);
            ServiceController<? extends Service> running = services.get(type);
            if (running == null) {
                // Only the first start builds and creates the service; every start, including the
                // first, gets startCommand with flags 0.
                running = Robolectric.buildService(type, intent).create();
                services.put(type, running);
                events.add("service started " + type.getSimpleName());
            }
            running.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a service never seen starting records nothing.
            changed |= stop(serviceClass(intent));
        }
        // Iterates over a copy because stop removes entries from services.
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) changed |= stop(type);
        }
        return changed;
    }

    private boolean stop(Class<?> type) {
        // The controller is removed before it is destroyed, so a second stop of the same class
        // returns false.
        ServiceController<? extends Service> running = services.remove(type);
        if (running == null) return false;
        running.destroy();
        events.add("service stopped " + type.getSimpleName());
        return true;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class comes from the intent's explicit component; a class that cannot be found
            // is rethrown as IllegalStateException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays each loadUrl the app made since the last poll, in call order. The size is re-read each
     * pass, so loads the app makes from inside these callbacks are played in the same call.
     */
    private boolean pages() {
        List<String> loaded = webView().loads;
        boolean changed = false;
        while (loads < loaded.size()) {
            load(loaded.get(loads++));
            changed = true;
        }
        return changed;
    }

    /** Records what is new: scripts, notifications, toasts, the server's requests. */
    private boolean observe() {
        int before = events.size();
        List<String> evaluated = webView().scripts;
        while (scripts < evaluated.size()) events.add("script " + evaluated.get(scripts++));
        Map<String, Notification> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Keyed by tag when present, otherwise "#" plus the id; for example, id 3 with no tag
            // becomes "#3", the key tap expects.
            now.put(posted.getTag() != null ? posted.getTag() : "#" + posted.getId(), posted.getNotification());
        }
        for (Map.Entry<String, Notification> entry : now.entrySet()) {
            // Compared by identity, so a re-posted notification is reported again even if its
            // content is unchanged.
            if (shown.get(entry.getKey()) != entry.getValue()) events.add("notification " + entry.getKey() + " " + describe(entry.getValue()));
        }
        // Keys active last round but missing now are reported as cancelled.
        for (String key : shown.keySet()) if (!now.containsKey(key)) events.add("notification cancelled " + key);
        shown.clear();
        shown.putAll(now);
        // Only the latest toast is seen, so when two toasts appear in one round, only the second
        // is reported.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            events.add("toast " + ShadowToast.getTextOfLatestToast());
        }
        if (server != null) {
            List<String> log = server.log();
            while (requests < log.size()) events.add("server " + log.get(requests++));
        }
        // The local variable shadows the field; the field keeps the previous value until it is
        // replaced just below.
        String screen = overlay();
        if (!screen.equals(this.screen)) {
            this.screen = screen;
            events.add("screen " + (screen.isEmpty() ? "shows the page" : screen));
        }
        // True only when this call appended something, which settle counts as a change.
        return events.size() > before;
    }

    /**
     * Produces "[channel] title: text" followed by " [Title]" for each action, for example
     * "[calls] Caller: Ringing [Answer] [Decline]"; a missing title or text prints as null.
     */
    private static String describe(Notification notification) {
        StringBuilder text = new StringBuilder("[").append(notification.getChannelId()).append("] ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) text.append(" [").append(action.title).append(']');
        }
        return text.toString();
    }

    /** The text on screen over the WebView (the offline overlay), or "" when there is none. */
    public String overlay() {
        // Only the siblings after index 0 of the WebView's parent are read, so the WebView is
        // taken to be that group's first child. For example, a TextView "Offline" and a Button
        // "Retry" give "Offline [Retry]".
        ViewGroup content = (ViewGroup) web.getParent();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i < content.getChildCount(); i++) collect(content.getChildAt(i), text);
        return text.toString().trim();
    }

    /**
     * Button is checked before TextView because Button is a TextView; group children are visited
     * after the group itself.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof Button button) text.append('[').append(button.getText()).append("] ");
        else if (view instanceof TextView label) text.append(label.getText()).append(' ');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }
}
