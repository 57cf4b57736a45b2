package unnamed;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;

/** The app's Application: keeps its context and builds the dialogs and notices that SecurityChecker shows. */
public class AppHelper extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static CharSequence getAppLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    public static void applyDefaults(Notification.Builder builder, boolean autoCancel) {
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert).setAutoCancel(autoCancel);
    }

    /** The persistent notice's form: it stays until the app removes it. */
    public static void applyDefaults(Notification.Builder builder) {
        applyDefaults(builder, false);
    }
}
