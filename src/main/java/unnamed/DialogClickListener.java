package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/** The message dialog's neutral button: stores that this message is not to be shown again. */
public class DialogClickListener implements DialogInterface.OnClickListener {
    private final SecurityChecker checker;
    private final Context context;

    public DialogClickListener(SecurityChecker checker, Context context) {
        this.checker = checker;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(checker.prefKey, true)
                .apply();
    }
}
