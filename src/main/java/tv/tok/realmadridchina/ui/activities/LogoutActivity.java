/*
 * Shows a logout confirmation dialog and has no layout of its own. Confirming clears the stored
 * token and TokTv's access_token identity, opens LoginActivity and finishes. The cancel button and
 * dismissing the dialog both just finish, so every way out of the dialog closes this activity.
 */
package tv.tok.realmadridchina.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import tv.tok.TokTv;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.AppState;

public class LogoutActivity extends ToolbarActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog takes the TokTv_Dialog style through a wrapper context instead of the
        // activity's own theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
        builder.setCancelable(true);
        builder.setTitle(R.string.toktv_action_logout);
        builder.setMessage(R.string.toktv_callbar_logout_confirm_message);
        builder.setPositiveButton(R.string.toktv_action_logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The stored token and the TokTv identity are both cleared before the login screen
                // is reopened.
                AppState.clearToken(LogoutActivity.this);
                TokTv.clearUserIdentity("access_token");
                startActivity(new Intent(LogoutActivity.this, LoginActivity.class));
                finish();
            }
        });
        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        builder.show();
    }
}
