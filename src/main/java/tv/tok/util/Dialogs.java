package tv.tok.util;

import android.app.AlertDialog;
import android.content.Context;

public class Dialogs {

    /**
     * An alert with a title, a message and an OK button that closes it; the caller shows it.
     */
    public static AlertDialog createAlert(Context context, int titleRes, int messageRes) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
