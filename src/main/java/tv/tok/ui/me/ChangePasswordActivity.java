/*
 * Lets the user type a new password twice and submits it with Session.updatePassword, finishing
 * with RESULT_OK on success. A PasswordWatcher on each field keeps the done button enabled only
 * while both entries match and are at least six characters long. Back navigation, from either the
 * toolbar handler or the device key, finishes with RESULT_CANCELED. If the update fails, a toast
 * is shown and the screen stays open for another try.
 */
package tv.tok.ui.me;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

/**
 * Allows the user to change his password
 */
public class ChangePasswordActivity extends BaseActivity {
    /**
     * Looked up once in onCreate, then read by PasswordWatcher and by the done click handler.
     */
    private EditText passwordField;
    private EditText confirmField;
    private Button   doneButton;

    public ChangePasswordActivity() {
        super(R.layout.toktv_activity_change_password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isRecreating()) {
            TokTvClient.getInstance();

            Account session = Session.getSession();
            // The title uses the set-password string when the session reports a missing password,
            // and the change-password string otherwise, including when there is no session.
            boolean hasPassword = session != null && session.isPasswordMissing();
            setActionBarTitle(hasPassword ? R.string.toktv_profile_action_password_set
                                          : R.string.toktv_profile_action_password_change);
            setHomeAsUp(true);
            setBackHandler(new BackHandler() {
                @Override
                public void onBack() {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            });

            passwordField = (EditText) findViewById(R.id.toktv_password1);
            confirmField = (EditText) findViewById(R.id.toktv_password2);
            doneButton = (Button) findViewById(R.id.toktv_action_done);

            // Starts disabled because both fields are empty; only the watchers enable it.
            doneButton.setEnabled(false);

            passwordField.addTextChangedListener(new PasswordWatcher());
            confirmField.addTextChangedListener(new PasswordWatcher());

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress indicator stays visible until one of the two callbacks hides
                    // it.
                    showProgress();
                    String password = passwordField.getText().toString();
                    Session.updatePassword(ChangePasswordActivity.this, password, false, true, new Session.PasswordCallback() {
                        @Override
                        public void onSuccess() {
                            hideProgress();
                            finishWithResult(Activity.RESULT_OK);
                        }

                        @Override
                        public void onError(Exception ex) {
                            hideProgress();
                            Toast.makeText(ChangePasswordActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_SHORT)
                                 .show();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult(Activity.RESULT_CANCELED);
    }

    /**
     * The result is set before finish so the calling activity receives it.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * One class serves both fields. On any edit it rereads both fields, not just the changed text,
     * so a change to either one re-evaluates the pair.
     */
    private class PasswordWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String p1 = passwordField.getText().toString();
            final String p2 = confirmField.getText().toString();
            // Disabling first means any failed check leaves the button off. Example: "abc12" in
            // both fields is only 5 characters and stays disabled; "abc123" in both enables it;
            // "abc123" and "abc124" do not.
            doneButton.setEnabled(false);
            if (StringUtils.isNotEmpty(p1) && StringUtils.isNotEmpty(p2) && p1.equals(p2)) {
                if (p1.length() >= 6) {
                    doneButton.setEnabled(true);
                }
            }
        }
    }
}
