/*
 * Drives the in-app update flow both through the page bridge and through AppUpdates directly. Page
 * messages go in with host.post, and each state AppUpdates reports comes back as a krug-update
 * event script that updates() parses into one short line. Whether a store package is installed
 * decides between an unavailable answer and a real check against RuStoreAppUpdateManager. The
 * direct cases cover the progress and install-state mappings, the failure messages, and the
 * dropping of answers that arrive after dispose.
 */
package ru.vellalor.krug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.rustore.sdk.appupdate.manager.RuStoreAppUpdateManager;

public class AppUpdatesTest extends AppCase {
    /**
     * These two exceptions are thrown nowhere. Instances are passed to failure(), and
     * readsProgressStatesAndFailures expects each one to get its own message rather than the
     * generic one given to IllegalStateException.
     */
    static final class RuStoreOutdatedException extends RuntimeException {
    }

    static final class RuStoreUserUnauthorizedException extends RuntimeException {
    }

    /** Each krug-update since the last call, as "state progress message". */
    private List<String> updates() throws Exception {
        List<String> states = new ArrayList<>();
        for (String script : take("krug-update")) {
            // Each script ends with the three characters "}))", which close the event init and the
            // two calls. Cutting from 7 characters past "detail:" up to length - 3 therefore
            // leaves just the detail JSON. For example, ...{detail:{"state":"checking"}})) becomes
            // {"state":"checking"}.
            JSONObject state = new JSONObject(script.substring(script.indexOf("detail:") + 7, script.length() - 3));
            // Version and notes sit between progress and message. Empty fields leave runs of
            // spaces that replaceAll and trim collapse, which is why a bare check reads "checking
            // -1".
            states.add(String.join(" ", state.getString("state"), String.valueOf(state.getInt("progress")),
                    state.getString("version"), state.getString("notes"), state.getString("message")).replaceAll(" +", " ").trim());
        }
        return states;
    }

    /**
     * Registers a package named ru.vk.store with the shadow package manager. Without it a check
     * ends as unavailable, as isUnavailableWithoutTheStore shows.
     */
    private void installStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "ru.vk.store";
        shadowOf(host.activity.getPackageManager()).installPackage(store);
    }

    @Test
    public void isUnavailableWithoutTheStore() throws Exception {
        host.post("{type:'update-check'}");
        assertEquals(List.of("checking -1", "unavailable -1 Для обновления внутри Круга установи RuStore."), updates());
    }

    @Test
    public void checksDownloadsAndInstallsAPublishedUpdate() throws Exception {
        installStore();
        host.post("{type:'update-check'}");
        // With the store present but nothing published, the check settles on current.
        assertEquals(List.of("checking -1", "current -1"), updates());
        RuStoreAppUpdateManager.publish("2.0", "Новое", 2048);
        // An unforced check right after answers current again with no checking step, so the
        // earlier result is reused. Only force:true makes it ask the store again and see 2.0.
        host.post("{type:'update-check'}");
        assertEquals(List.of("current -1"), updates());
        host.post("{type:'update-check',force:true}");
        assertEquals(List.of("checking -1", "available -1 2.0 Новое"), updates());
        host.post("{type:'update-download'}");
        // A download starts with its own check, then passes through pending, downloading and
        // ready. The 50 is what percentage gives for 1024 of the 2048 published bytes. A closing
        // check reports ready again with progress back at -1.
        assertEquals(List.of("checking -1 2.0 Новое", "available -1 2.0 Новое", "pending -1 2.0 Новое",
                "downloading 50 2.0 Новое", "ready 100 2.0 Новое", "checking 100 2.0 Новое", "ready -1 2.0 Новое"), updates());
        // An active call keeps the state at ready with a message instead of installing. Once the
        // call ends, the install runs and the following check reports current.
        host.post("{type:'call',active:true}", "{type:'update-install'}");
        assertEquals(List.of("ready -1 2.0 Новое Заверши звонок перед перезапуском Круга."), updates());
        host.post("{type:'call',active:false}", "{type:'update-install'}");
        assertEquals(List.of("installing -1 2.0 Новое", "checking -1 2.0 Новое", "current -1"), updates());
    }

    @Test
    public void readsProgressStatesAndFailures() {
        // percentage returns -1 when the total is 0, and caps at 100 when the downloaded count
        // passes the total, as 4096 of 2048 does.
        assertEquals(25, AppUpdates.percentage(512, 2048));
        assertEquals(-1, AppUpdates.percentage(5, 0));
        assertEquals(100, AppUpdates.percentage(4096, 2048));
        // Code 0 is expected to read as available.
        assertEquals("[ready, downloading, error, pending, cancelled, available]", List.of(AppUpdates.installState(1),
                AppUpdates.installState(2), AppUpdates.installState(3), AppUpdates.installState(5),
                AppUpdates.installState(6), AppUpdates.installState(0)).toString());
        List<JSONObject> sent = new ArrayList<>();
        AppUpdates updates = new AppUpdates(host.activity, sent::add);
        for (RuntimeException failure : new RuntimeException[] {new RuStoreOutdatedException(),
                new RuStoreUserUnauthorizedException(), new IllegalStateException()}) {
            // failure is not public, so it is reached through reflection. Each call is expected to
            // send one state, whose message field is then collected from sent.
            ReflectionHelpers.callInstanceMethod(updates, "failure", ClassParameter.from(Throwable.class, failure));
        }
        assertEquals("[Обнови сам RuStore и повтори проверку., Войди в RuStore и повтори проверку., "
                + "RuStore пока не смог проверить или завершить обновление. Попробуй позже.]",
                sent.stream().map(each -> each.optString("message")).toList().toString());
    }

    @Test
    public void dropsAnswersAfterDispose() {
        installStore();
        List<JSONObject> sent = new ArrayList<>();
        AppUpdates updates = new AppUpdates(host.activity, sent::add);
        // check(true) sends checking at once. dispose runs before settle delivers the pending
        // answer, and that answer is expected to be dropped, leaving only the first message.
        updates.check(true);
        updates.dispose();
        host.settle();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).optString("state").equals("checking"));
    }
}
