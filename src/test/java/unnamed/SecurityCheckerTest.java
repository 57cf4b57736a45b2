/*
 * Robolectric tests that drive SecurityChecker with a JSON config and check what it reports
 * through the callback, the notification manager, toasts and dialogs. config() builds a JSON
 * object with all nine check flags off and then switches on or fills in the keys a test names.
 * run() resets the shared results and completed fields, builds a new checker and calls
 * runChecks(). Each test then asserts on those fields and on the Robolectric shadows.
 * removeRootFiles() runs after every test so that marker files from one test cannot leak into
 * another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.tkstudio.stringer.b;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecurityCheckerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    /**
     * Shadow of the real notification service, so tests can read what the checker posted without a
     * device.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Filled by the callback; run() clears it and completed before every new checker, so a second
     * run in one test sees only its own outcome.
     */
    private final List<String> results = new ArrayList<>();
    private boolean completed;
    private SecurityChecker checker;

    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onResult(String message) {
            results.add(message);
        }

        @Override
        public void onComplete() {
            completed = true;
        }
    };

    /**
     * Deletes the files that the root test creates at b.hu() and b.hv(); delete() on a file that
     * is absent just returns false.
     */
    @After
    public void removeRootFiles() {
        new File(b.hu()).delete();
        new File(b.hv()).delete();
    }

    /** The nine flags, all off, then the given keys and values. */
    private static String config(Object... keysAndValues) throws Exception {
        // Keys and values must come in pairs, with each key a String. A later put replaces the
        // false default, so config(b.gk(), true, b.gl(), "x") gives all nine flags with b.gk() now
        // true, plus b.gl() set to "x".
        JSONObject config = new JSONObject();
        for (String flag : new String[] {b.gj(), b.gk(), b.gt(), b.gx(), b.ha(), b.hd(), b.hg(), b.hk(), b.hm()}) {
            config.put(flag, false);
        }
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return config.toString();
    }

    private void run(String json) {
        results.clear();
        completed = false;
        checker = new SecurityChecker(app, json, callback);
        checker.runChecks();
    }

    /**
     * Exactly one failure message, and onComplete never called.
     */
    private void assertReported(String message) {
        assertEquals(List.of(message), results);
        assertFalse(completed);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers a bare PackageInfo, which is enough for the forbidden-app and
        // installed-package lookups.
        shadowOf(pm).installPackage(info);
    }

    @Test
    public void cleanRunShowsNothingAndCompletes() throws Exception {
        run(config());
        assertTrue(completed);
        assertTrue(results.isEmpty());
        assertEquals(0, notifications.size());
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyConfigIsReportedByNotification() {
        // An empty string is not JSON; the checker is expected to report b.hs() through both the
        // callback and a notification titled b.hr().
        run("");
        assertReported(b.hs());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(b.hr(), text(notification, Notification.EXTRA_TITLE));
        assertEquals(b.hs(), text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void missingKeyShowsToastAndCompletes() {
        // "{}" parses but lacks every key; a toast naming the first key, b.gj(), shows, yet the
        // run still completes.
        run("{}");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(b.gj()));
        assertTrue(completed);
        assertTrue(results.isEmpty());
    }

    @Test
    public void crashHandlerLogsAndHandsOnToThePreviousDefault() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // This handler is installed first so that CrashHandler, which reads the default at
        // construction, takes it as the one to hand on to; the finally block restores the real
        // default.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            run(config(b.gj(), true));
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof CrashHandler);
            RuntimeException crash = new RuntimeException("crash");
            installed.uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable == crash));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void appIdentityComparesLabelPackageAndVersion() throws Exception {
        // The mutable PackageInfo lets the version name be set in place. A full match completes, a
        // wrong package reports b.go(), and a versionCode one too high reports b.gs().
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        String label = pm.getApplicationLabel(app.getApplicationInfo()).toString();
        String pkg = app.getPackageName();
        run(config(b.gk(), true, b.gl(), label, b.gm(), pkg, b.gp(), "1.0", b.gq(), info.versionCode));
        assertTrue(completed);
        run(config(b.gk(), true, b.gl(), label, b.gm(), "other", b.gp(), "1.0", b.gq(), info.versionCode));
        assertReported(b.go());
        run(config(b.gk(), true, b.gl(), label, b.gm(), pkg, b.gp(), "1.0", b.gq(), info.versionCode + 1));
        assertReported(b.gs());
    }

    @Test
    public void signatureMustMatchTheLastCertificatesDigest() throws Exception {
        Signature first = new Signature(new byte[] {1});
        Signature last = new Signature(new byte[] {2});
        // With two certificates, only the digest of the last one passes; the first one's digest
        // reports b.gw().
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {first, last};
        run(config(b.gt(), true, b.gu(), digest(last)));
        assertTrue(completed);
        run(config(b.gt(), true, b.gu(), digest(first)));
        assertReported(b.gw());
    }

    private static String digest(Signature signature) throws Exception {
        // Base64 of the b.gi() digest of the certificate bytes, the form the config value is
        // compared against.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance(b.gi()).digest(signature.toByteArray()));
    }

    @Test
    public void rootIsReportedAndTagsAndSecondPathCountOnlyOffAnEmulator() throws Exception {
        // The file at b.hu() alone makes the checker report b.gz().
        new File(b.hu()).createNewFile();
        run(config(b.gx(), true));
        assertReported(b.gz());

        new File(b.hu()).delete();
        // Traced further: tags containing b.ht() count as root until the product is b.gh(). On
        // that product, a file at b.hv() still gives false, while one at b.hu() gives true. With
        // the tags cleared, the product changed and only b.hv() left, the result is true again, so
        // b.hv() counts only off product b.gh().
        assertFalse(checker.isRooted());
        ShadowBuild.setTags("release," + b.ht());
        assertTrue(checker.isRooted());
        ShadowBuild.setProduct(b.gh());
        assertFalse(checker.isRooted());
        new File(b.hv()).createNewFile();
        assertFalse(checker.isRooted());
        new File(b.hu()).createNewFile();
        assertTrue(checker.isRooted());
        new File(b.hu()).delete();
        ShadowBuild.setTags(null);
        ShadowBuild.setProduct("device");
        assertTrue(checker.isRooted());
    }

    @Test
    public void storeNeedsAnInstallerStartingWithTheMarker() throws Exception {
        // No installer fails, and so does one that merely contains b.hw(); only an installer name
        // that starts with b.hw() passes.
        run(config(b.ha(), true));
        assertReported(b.hc());
        pm.setInstallerPackageName(app.getPackageName(), "other." + b.hw());
        run(config(b.ha(), true));
        assertReported(b.hc());
        pm.setInstallerPackageName(app.getPackageName(), b.hw() + ".store");
        run(config(b.ha(), true));
        assertTrue(completed);
    }

    @Test
    public void emulatorIsReportedForBrandTogetherWithDevice() throws Exception {
        // Brand b.gf() alone passes; only together with device b.gg() is b.hf() reported.
        ShadowBuild.setBrand(b.gf());
        run(config(b.hd(), true));
        assertTrue(completed);
        ShadowBuild.setDevice(b.gg());
        run(config(b.hd(), true));
        assertReported(b.hf());
    }

    @Test
    public void serialComesFromTheSecureSettingOnlyForTheMarker() throws Exception {
        // getSerial() returns Build.SERIAL as it is, unless it equals b.fm(). In that case the
        // value comes from the secure setting b.fn(), so an expected "secure" passes and "plain"
        // reports b.hj().
        Settings.Secure.putString(app.getContentResolver(), b.fn(), "secure");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "plain");
        assertEquals("plain", SecurityChecker.getSerial());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", b.fm());
        run(config(b.hg(), true, b.hh(), "secure"));
        assertTrue(completed);
        run(config(b.hg(), true, b.hh(), "plain"));
        assertReported(b.hj());
    }

    @Test
    public void firstInstalledForbiddenAppInArrayOrderIsNamed() throws Exception {
        install("app.b");
        install("app.c");
        // app.a is absent, and app.c comes before app.b in the array, so app.c is the one named
        // after the b.hq() prefix.
        run(config(b.hk(), true, b.hl(), new JSONArray(List.of("app.a", "app.c", "app.b"))));
        assertReported(b.hq() + "app.c");
    }

    @Test
    public void dialogNeutralButtonSuppressesTheMessageOnTheNextRun() throws Exception {
        // Action b.fw() shows a dialog yet still completes the run.
        String config = config(b.hm(), true, b.hn(), b.fw(), b.ho(), "Hello");
        run(config);
        assertTrue(completed);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets work the click posted to the main looper finish before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(checker.prefKey, false));

        // After the reset, a second run with the same config must show no dialog, because the
        // stored prefKey flag now holds it back.
        ShadowAlertDialog.reset();
        run(config);
        assertTrue(completed);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void toastPersistentNotificationAndUnknownAction() throws Exception {
        // b.fx() shows a toast and b.fy() posts a notification under NOTIFICATION_ID.
        run(config(b.hm(), true, b.hn(), b.fx(), b.ho(), "Toast"));
        assertEquals("Toast", ShadowToast.getTextOfLatestToast());
        run(config(b.hm(), true, b.hn(), b.fy(), b.ho(), "Notice"));
        assertEquals("Notice", text(notifications.getNotification(SecurityChecker.NOTIFICATION_ID), Notification.EXTRA_TEXT));
        run(config(b.hm(), true, b.hn(), "unknown", b.ho(), "Nothing"));
        assertTrue(completed);
        // The counts of 1 come from the two earlier runs, so the unknown action added no toast,
        // notification or dialog and still completed.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, notifications.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void hasInstalledPackageIsTrueOnlyForAListedPackage() {
        install("app.x");
        // Only the constructor runs here; the empty config reaches runChecks() only when a test
        // calls it.
        SecurityChecker checker = new SecurityChecker(app, "", callback);
        assertTrue(checker.hasInstalledPackage("app.x"));
        assertFalse(checker.hasInstalledPackage("app.y"));
    }

    @Test
    public void firstFailingCheckEndsTheRun() throws Exception {
        // The label "other" fails the identity check first, so only b.go() is reported. With one
        // notification and no toast, the later b.ha() and b.hm() checks evidently never ran.
        run(config(b.gk(), true, b.gl(), "other", b.ha(), true, b.hm(), true, b.hn(), b.fx(), b.ho(), "Later"));
        assertReported(b.go());
        assertEquals(1, notifications.size());
        assertNull(ShadowToast.getLatestToast());
    }
}
