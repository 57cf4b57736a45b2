/*
 * Runs a chain of app-integrity and device checks driven by a JSON config, then reports the
 * outcome through a ResultCallback. runChecks reads boolean switches from the config and, for each
 * enabled check that fails, posts a notification via showNotification, which also calls
 * callback.onResult, and stops. If every check passes, an optional configured action can show a
 * message as a dialog, toast or persistent notification. The message and prefKey fields hold the
 * current action's state, and applyAction must set them before any display method reads message.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.tkstudio.stringer.b;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecurityChecker {
    private final static String TAG;
    private final Context context;
    public static final int NOTIFICATION_ID = 4534513;
    private final String configJson;
    private ResultCallback callback;
    private String message;
    String prefKey;

    static {
        // The log tag is the simple name of a class looked up by name
        Class tagClass;
        try {
            // A missing class here fails class initialisation with NoClassDefFoundError, so no
            // instance can be built and TAG is never left unset.
            tagClass = Class.forName(b.fl());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        TAG = tagClass.getSimpleName();
    }

    public SecurityChecker(Context ctx, String json, ResultCallback callback) {
        context = ctx;
        configJson = json;
        this.callback = callback;
    }

    @SuppressLint("HardwareIds")
    public static String getSerial() {
        // The fallback below runs only when Build.SERIAL equals one specific constant; any
        // exception in the lookup keeps the Build.SERIAL value, so the result is whatever the
        // first read gave.
        String serial = Build.SERIAL;

        if (b.fm().equals(serial)) {
            try {
                serial = Settings.Secure.getString(AppHelper.getAppContext().getContentResolver(), b.fn());
            } catch (Exception ignored) {
            }
        }

        return serial;
    }

    private void showDialog(final Context context) {
        Log.i(TAG, b.fo());
        try {
            // Any failure while building or showing the dialog, including a null window, is caught
            // and printed, so applyAction never sees it.
            AlertDialog.Builder builder = AppHelper.createDialogBuilder(context)
                    .setMessage(Html.fromHtml(message + b.fp()));

            DialogClickListener dialogClickListener = new DialogClickListener(this, context);

            // The positive button has no listener, so it only dismisses the dialog; the neutral
            // button's listener receives this instance and the context.
            AlertDialog dialog = builder.setNeutralButton(b.fq(), dialogClickListener)
                    .setPositiveButton(b.fr(), null)
                    .show();

            // The window layout is copied and resized after show(), so the WRAP_CONTENT size
            // replaces the attributes the dialog already has on screen.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    @SuppressWarnings("deprecation")
    private void showNotification(String title, final String message) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(b.fs());

        // The notification uses a fixed ID, so each failed check replaces the previous
        // notification instead of adding another one.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis());

        AppHelper.applyDefaults(builder, true);

        // BigTextStyle only exists from API 16, so older devices show just the single-line content
        // text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }

        notificationManager.notify(1621363246, builder.getNotification());
        // This is the only place onResult is called, so every failing check in runChecks reports
        // its message through here.
        callback.onResult(message);
    }

    private void showPersistentNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(b.ft());

            // A null manager returns quietly, with no notification and no error.
            if (notificationManager == null) return;

            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(AppHelper.getAppLabel(context))
                    .setContentText(Html.fromHtml(message))
                    .setWhen(0);
            AppHelper.applyDefaults(builder);

            notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyAction(String action, String data) {
        try {
            // The preference key is a constant prefix plus the message's hashCode, so the skip
            // flag is tied to this exact text; changing the message in the config gives a new key
            // and shows it again.
            prefKey = b.fu() + data.hashCode();
            message = data;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // When the flag is already true, no action is shown. An unknown action string matches
            // none of the branches and also shows nothing.
            if (preferences.getBoolean(prefKey, false)) {

                Log.i(TAG, b.fv());

            } else if (b.fw().equals(action)) {
                showDialog(context);
            } else if (b.fx().equals(action)) {
                showToast(context);
            } else if (b.fy().equals(action)) {
                showPersistentNotification(context);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Any single match is enough. The brand and device tests are joined by && before the || chain,
     * so those two only count together.
     */
    private static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith(b.fz())
                || Build.FINGERPRINT.startsWith(b.ga())
                || Build.MODEL.contains(b.gb())
                || Build.MODEL.contains(b.gc())
                || Build.MODEL.contains(b.gd())
                || Build.MANUFACTURER.contains(b.ge())
                || Build.BRAND.startsWith(b.gf()) && Build.DEVICE.startsWith(b.gg())
                || b.gh().equals(Build.PRODUCT);
    }

    private String getSignatureHash() {
        String hash = "";

        try {

            String pkName = context.getPackageName();

            PackageInfo info = context.getPackageManager().getPackageInfo(pkName, PackageManager.GET_SIGNATURES);

            // Each pass overwrites hash, so with several signers only the digest of the last
            // signature is kept.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance(b.gi());
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends its output with a newline, which the trim below removes so
                // the value can be compared with the config string.
                hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }

        } catch (Exception ignored) {
        }

        // Any failure leaves hash as it was initialised, so the signature check in runChecks then
        // compares the config value against that.
        return hash.trim();
    }

    @SuppressLint("WrongConstant")
    private void showToast(Context context) {
        try {
            Toast.makeText(context, Html.fromHtml(message), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPackageInstalled(String packagename) {

        boolean packagePresent = true;

        PackageManager pm = context.getPackageManager();
        try {
            // Only a NameNotFoundException marks the package absent; the returned info is not
            // used.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {

            packagePresent = false;
        }

        return packagePresent;
    }

    public boolean hasInstalledPackage(String packageName) {
        PackageManager pm = context.getPackageManager();
        // Entries with a null package name are skipped rather than compared.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        if (packageInfos != null) {
            for (PackageInfo packageInfo : packageInfos) {
                String pn = packageInfo.packageName;
                if (pn != null) {
                    if (pn.equals(packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void runChecks() {

        try {
            // An empty config posts a notification and returns before onComplete, so the callback
            // receives only onResult.
            if (configJson.isEmpty()) {
                showNotification(b.hr(), b.hs());
                return;
            }

            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            JSONObject config = new JSONObject(configJson);

            // Every getBoolean or getString call throws if its key is missing, which jumps to the
            // catch below, shows a toast and then still calls onComplete.
            if (config.getBoolean(b.gj())) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
            }

            if (config.getBoolean(b.gk())) {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                // Label and package name are checked before version, so a renamed app reports the
                // first message even when its version also differs.
                if (!pm.getApplicationLabel(applicationInfo).equals(config.getString(b.gl()))
                        || !context.getPackageName().equals(config.getString(b.gm()))) {
                    showNotification(b.gn(), b.go());
                    return;
                } else if (!packageInfo.versionName.equals(config.getString(b.gp()))
                        || packageInfo.versionCode != config.getInt(b.gq())) {
                    showNotification(b.gr(), b.gs());
                    return;
                }
            }

            // The signature hash is computed only when this check is enabled, because &&
            // short-circuits.
            if (config.getBoolean(b.gt())
                    && !config.getString(b.gu()).equals(getSignatureHash())) {

                showNotification(b.gv(), b.gw());
                return;
            }

            if (config.getBoolean(b.gx()) && isRooted()) {

                showNotification(b.gy(), b.gz());
                return;
            }


            if (config.getBoolean(b.ha()) && !isInstalledFromStore()) {
                showNotification(b.hb(), b.hc());
                return;
            }


            if (config.getBoolean(b.hd()) && isEmulator()) {
                showNotification(b.he(), b.hf());
                return;
            }


            if (config.getBoolean(b.hg()) && !getSerial().equals(config.getString(b.hh()))) {
                showNotification(b.hi(), b.hj());
                return;
            }

            if (config.getBoolean(b.hk())) {
                // Only the first listed package that is found is reported, with its name appended
                // to the message.
                JSONArray apps = config.getJSONArray(b.hl());
                for (int i = 0; i < apps.length(); i++) {
                    if (hasInstalledApplication(apps.getString(i))) {
                        showNotification(b.hp(), b.hq() + apps.getString(i));

                        return;
                    }
                }
            }


            // The action runs only after every enabled check has passed, since each failure above
            // returns early.
            if (config.getBoolean(b.hm())) {
                String action = config.getString(b.hn());
                String data = config.getString(b.ho());
                applyAction(action, data);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // onComplete is reached only when no check failed: either all passed or an exception was
        // caught.
        callback.onComplete();
    }

    public boolean hasInstalledApplication(String packageName) {
        boolean installed = false;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo applicationInfo : packages) {
            // Each call loads the full installed-applications list, so runChecks repeats that list
            // lookup once for every entry in the config array.
            if (packageName.equals(applicationInfo.packageName)) {
                installed = true;
                break;
            }
        }

        return installed;
    }

    public boolean isRooted() {
        boolean isEmulator = isEmulator();
        String buildTags = Build.TAGS;
        // Emulator builds are excluded from the build-tag test and from the second file test, but
        // the first file test below applies on every device.
        if (!isEmulator && (buildTags != null && buildTags.contains(b.ht()))) {
            return true;
        }
        if (new File(b.hu()).exists()) {
            return true;
        } else {
            File file = new File(b.hv());
            return !isEmulator && file.exists();
        }
    }

    public boolean isInstalledFromStore() {
        boolean installedFromStore = false;
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String installerPackageName = pm.getInstallerPackageName(packageName);
        // A null installer, as with a sideloaded install, counts as not installed from the store;
        // otherwise the installer name only needs to start with the expected prefix.
        if (installerPackageName != null && installerPackageName.startsWith(b.hw()))
            installedFromStore = true;
        return installedFromStore;
    }
}
