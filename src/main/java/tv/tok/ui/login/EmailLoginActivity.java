/*
 * Runs email sign-in and sign-up on one screen. It pre-fills the last email used in the current
 * environment. A registration request either logs the user in at once with the returned
 * credentials or first opens the privacy screen for result 106 and keeps the credentials until the
 * answer comes back. Login and registration both end in performLogin, which saves the email, may
 * send the consent string and closes the activity. A registration conflict reveals the password
 * controls so the same screen can be used to log in. One ProgressDialog is shared by every network
 * step and is shown and hidden around each of them.
 */
package tv.tok.ui.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.LoaderDialog;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.Dialogs;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.BaseAnimation;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;

public class EmailLoginActivity extends BaseActivity {
    private static final String LOG_TAG = TokTvConfig.logTagPrefix + ".EmailLoginActivity";

    /**
     * The credentials returned by a successful email registration are held here while the privacy
     * screen is open. onActivityResult reads them to finish the login, and it only does so when
     * both are non-null.
     */
    private User pendingUser;
    private String pendingPassword;

    private View forgotPasswordView;
    private View registerView;
    private View loginView;

    private EditText emailField;
    private EditText passwordField;

    /**
     * A single loader dialog, created on first use and reused by showLoaderDialog and hideLoaderDialog.
     */
    private ProgressDialog loaderDialog;

    public EmailLoginActivity() {
        super(R.layout.toktv_activity_login_email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRecreating()) {
            return;
        }

        setHomeAsUp(true);
        setActionBarTitle(R.string.toktv_login_title_email);

        forgotPasswordView = findViewById(R.id.toktv_forgot_password);
        registerView = findViewById(R.id.toktv_action_register);
        loginView = findViewById(R.id.toktv_action_login);

        emailField = (EditText) findViewById(R.id.toktv_email);
        passwordField = (EditText) findViewById(R.id.toktv_password);

        SharedPreferences prefs = TokTvConfig.getPrefs(this);
        // The key holds the environment name, so each environment keeps its own last email.
        // performLogin writes the same key on a successful login.
        String lastLoginUsername = prefs.getString("lastLoginUsername." + TokTvEnvironment.getInstance(this).getEnvironmentName(), null);
        if (!StringUtils.isEmpty(lastLoginUsername)) {
            emailField.setText(lastLoginUsername);
        }

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // registerWithEmail validates the email and starts registration.
                registerWithEmail();
            }
        });

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithEmail();
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    /**
     * Swaps the register control for the login controls. Once the password field has faded in, it
     * takes focus and the soft keyboard is requested for it. The forgot-password and login
     * controls fade in alongside.
     */
    private void showPasswordField() {
        FadeOut.create(registerView).start();
        FadeIn.create(passwordField, null, new BaseAnimation.OnFinishListener() {
            @Override
            public void onFinish(BaseAnimation animation, boolean cancelled) {
                passwordField.requestFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) EmailLoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            }
        }).start();
        FadeIn.create(forgotPasswordView).start();
        FadeIn.create(loginView).start();
    }

    private void registerWithEmail() {
        // The email is lowercased before validation, so registration and login send the same form
        // of an address whatever case was typed.
        final String username = emailField.getText().toString().toLowerCase(Locale.getDefault());
        if (!StringUtils.isValidEmail(username)) {
            showToast(R.string.toktv_login_toast_invalid_email);
        } else {
            startEmailRegistration(username);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 106 is the request code used to launch PrivacyPolicyLoginActivity from
        // startEmailRegistration. The loader that startEmailRegistration showed is still up at
        // this point, so a cancel or missing credentials must hide it here.
        if (requestCode == 106) {
            if (resultCode == RESULT_OK && pendingUser != null && pendingPassword != null) {
                // On RESULT_OK the privacy screen always sets this extra, for example
                // "none|sharing". It is passed on so logRegistrationAndClose can send it after
                // login.
                String privacy = data.getStringExtra("privacy");
                performLogin(pendingUser, pendingPassword, true, privacy);
            } else {
                hideLoaderDialog();
            }
        }
    }

    private void loginWithEmail() {
        final String username = emailField.getText().toString().toLowerCase(Locale.getDefault());
        final String password = passwordField.getText().toString();

        // Validation stops at the first problem: a bad email is reported before an empty password,
        // and each problem shows its own short toast.
        if (!StringUtils.isValidEmail(username)) {
            Toast.makeText(this,
                    R.string.toktv_login_toast_invalid_email,
                    Toast.LENGTH_SHORT).show();
        } else if (!StringUtils.isNotEmpty(password)) {
            Toast.makeText(this,
                    R.string.toktv_login_toast_missing_password,
                    Toast.LENGTH_SHORT).show();
        } else {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) EmailLoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        EmailLoginActivity.this.findViewById(android.R.id.content).getWindowToken(), 0);
            }
            // Login goes through the stored User looked up by the typed email and passes
            // registration=false, so no consent string is sent afterwards.
            User existingUser = UserManager.getUserByUsername(this, username);
            performLogin(existingUser, password, false, null);
        }
    }

    private void resetPassword() {
        // Unlike login and registration, the email is used here as typed, with no lowercasing. An
        // empty field returns without any message.
        final String username = emailField.getText().toString();
        if (StringUtils.isEmpty(username)) {
            return;
        }

        showLoaderDialog();
        TokTvClient.getInstance().resetPassword(UserManager.getUserByUsername(this, username), new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void data) {
                hideLoaderDialog();
                Dialogs.createAlert(EmailLoginActivity.this,
                        R.string.toktv_login_alert_password_reset_title,
                        R.string.toktv_login_alert_password_reset_success).show();
            }

            @Override
            public void onError(Exception exception) {
                hideLoaderDialog();
                Dialogs.createAlert(EmailLoginActivity.this,
                        R.string.toktv_login_alert_password_reset_title,
                        R.string.toktv_login_alert_password_reset_failure).show();
            }
        });
        // The analytics event is recorded as soon as the request is sent, whatever its outcome.
        Analytics.track(this, "User", "Recover Password", null, null);
    }

    /**
     * Does nothing once the activity is finishing. The dialog is created on first use, and
     * repeated calls while it is showing have no effect, so nested steps such as registration
     * followed by login share one visible dialog.
     */
    private void showLoaderDialog() {
        if (isFinishing()) {
            return;
        }

        try {
            if (loaderDialog == null) {
                loaderDialog = new LoaderDialog(this);
            }

            if (!loaderDialog.isShowing()) {
                loaderDialog.show();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Safe to call when the dialog was never created or is already hidden.
     */
    private void hideLoaderDialog() {
        try {
            if (loaderDialog != null && loaderDialog.isShowing()) {
                loaderDialog.dismiss();
            }
        } catch (Throwable ignore) {
        }
    }

    private void showToast(int textResource) {
        try {
            Toast.makeText(this, textResource, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * On success the loader stays visible, because the flow continues into either the privacy
     * screen or performLogin. Only onError hides it here.
     */
    private void startEmailRegistration(final String email) {
        showLoaderDialog();
        TokTvClient.getInstance().registerWithEmail(email, null, null, new TokTvClient.Callback<EmailRegistrationResult, RegistrationEmailException>() {
            @Override
            public void onSuccess(EmailRegistrationResult data) {
                // hide keyboard
                InputMethodManager inputManager =
                        (InputMethodManager) EmailLoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(
                            EmailLoginActivity.this.findViewById(android.R.id.content).getWindowToken(), 0);
                }
                try {
                    // The registration result gives a JID and a generated password, and the User
                    // is resolved from the JID.
                    User user = UserManager.getUserByJid(EmailLoginActivity.this, data.getJid());
                    String password = data.getPassword();

                    Analytics.track(EmailLoginActivity.this, "User", "Registration", "Email", 1L);
                    boolean privacyPolicy = getResources().getBoolean(R.bool.toktv_privacy_policy);
                    // The boolean resource decides whether consent is asked first. When it is
                    // false, login runs at once with a null privacy value, and
                    // logRegistrationAndClose then sends nothing.
                    if (privacyPolicy) {
                        pendingUser = user;
                        pendingPassword = password;
                        Intent privacyIntent = new Intent(EmailLoginActivity.this, PrivacyPolicyLoginActivity.class);
                        // Uses the same request code that onActivityResult checks.
                        ActivityLauncher.startActivityForResult(EmailLoginActivity.this, privacyIntent, 106);
                    } else {
                        performLogin(user, password, true, null);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "unable to handle success email registration response", e);
                    // Any failure while handling a successful response goes to the error path,
                    // which hides the loader and shows the general error toast.
                    onError(new RegistrationEmailException("unable to handle success email registration response", e));
                }
            }

            @Override
            public void onError(RegistrationEmailException e) {
                hideLoaderDialog();
                Analytics.track(EmailLoginActivity.this, "User", "Registration", "Email", 0L);
                // On a conflict the password and login controls are revealed via
                // showPasswordField, so the user can log in instead. A null exception takes the
                // general-error branch.
                if (e != null && e.isConflict()) {
                    showToast(R.string.toktv_login_alert_registration_msg_conflict);
                    showPasswordField();
                } else {
                    Log.e(LOG_TAG, "unable to register with email", e);
                    showToast(R.string.toktv_toast_general_error);
                }
            }
        });
    }

    /**
     * registration marks a newly created account. privacy is used only on that path.
     */
    private void performLogin(final User user, String password, final boolean registration, final String privacy
    ) {
        showLoaderDialog();

        // The third argument is null and the last is true here, while FacebookLoginActivity passes
        // false as its last argument.
        Account account = new Account(user.getUsername(),
                password, null,
                registration, true
        );
        Session.login(this, account, new Session.LoginCallback() {
            @Override
            public void onSuccess() {
                // Save the username
                SharedPreferences.Editor editor = TokTvConfig.getPrefs(EmailLoginActivity.this).edit();
                // Saved only after a successful login, under the key onCreate reads, so the next
                // visit in this environment pre-fills this email.
                editor.putString("lastLoginUsername." + TokTvEnvironment.getInstance(EmailLoginActivity.this).getEnvironmentName(), user.getUsername());
                editor.apply();

                // Registration logins go through logRegistrationAndClose so the consent string can
                // be sent. Plain logins just hide the loader and finish.
                if (registration) {
                    logRegistrationAndClose(privacy);
                } else {
                    hideProgressAndClose();
                }
            }

            @Override
            public void onWrongCredentials() {
                hideLoaderDialog();

                // The dialog uses the TokTv_Dialog theme through a ContextThemeWrapper.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(
                                new ContextThemeWrapper(EmailLoginActivity.this,
                                        R.style.TokTv_Dialog));
                builder.setTitle(R.string.toktv_login_alert_login_failure_title);
                builder.setMessage(R.string.toktv_login_alert_login_failure_msg);
                builder.setPositiveButton(R.string.toktv_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                passwordField.setText("");
                                passwordField.requestFocus();
                                InputMethodManager inputMethodManager =
                                        (InputMethodManager) EmailLoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                // The dialog cannot be cancelled, so its only way out is the Close button, which
                // clears the password and puts focus back on it for another try.
                builder.setCancelable(false);
                builder.show();
            }

            @Override
            public void onError(Exception e) {
                // Any other login error keeps the activity open and shows the general error toast.
                hideLoaderDialog();
                showToast(R.string.toktv_toast_general_error);
            }
        });
    }

    /**
     * Sends the consent string with logRegistration without waiting for it. The activity
     * finishes at once, and errors are only logged.
     */
    private void logRegistrationAndClose(String privacy) {
        // A null privacy value, meaning the privacy screen was skipped or this was a plain login,
        // skips the server call.
        if (privacy != null) {
            TokTvClient.getInstance().logRegistration(privacy, new TokTvClient.Callback<Void, Exception>() {
                @Override
                public void onSuccess(Void data) {
                }

                @Override
                public void onError(Exception e) {
                    Log.e(LOG_TAG, "unable to log email registration", e);
                }
            });
        }

        hideProgressAndClose();
    }

    private void hideProgressAndClose() {
        hideLoaderDialog();
        finish();
    }
}
