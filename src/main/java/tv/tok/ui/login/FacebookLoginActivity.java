/*
 * Signs the user in through the Facebook SDK and turns the result into an account on this service.
 * Step 1 starts the SDK login. The callback registered in onCreate stores the access token and
 * moves on to step 3, which trades the token and any privacySetting for generated credentials.
 * Step 4 logs in with those credentials through Session, and step 5 optionally sends the consent
 * string before closing. signUpStep records the current stage, TokTvClient is attached between
 * onStart and onStop, and every failure shows a general error toast and finishes the activity.
 */
package tv.tok.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationResult;

public class FacebookLoginActivity extends BaseActivity {
    private final static String LOG_TAG = TokTvConfig.logTagPrefix + ".FacebookLoginActivity";

    /**
     * Read permissions requested in step 1. They are copied into a new list for each login call.
     */
    private static final String[] FACEBOOK_PERMISSIONS = new String[]{
            "public_profile",
            "email",
            "user_friends"
    };

    /**
     * The in-layout loader is toggled between VISIBLE and INVISIBLE, so it keeps its space in the
     * layout while hidden.
     */
    private View loaderView;

    /**
     * Set to 1, 3 or 4 as each step method starts, and read by onActivityResult to decide whether
     * a result with code 106 applies.
     */
    private int signUpStep;
    /**
     * facebookToken comes from the SDK login. privacySetting is sent with the link request and
     * later passed on to logRegistration, and a null value skips logRegistration.
     */
    private String facebookToken;
    private String privacySetting;

    private CallbackManager callbackManager;
    private LoginManager loginManager;

    public FacebookLoginActivity() {
        super(R.layout.toktv_activity_login_facebook);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRecreating()) {
            return;
        }

        loaderView = findViewById(R.id.toktv_loader);
        // All sign-up state is reset on each fresh creation. A recreated activity returns early
        // above and skips the login.
        facebookToken = null;
        privacySetting = null;
        signUpStep = 0;

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        // Registered before doFacebookSignUpStep1 starts the login, so the SDK result always finds a
        // handler.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                hideLoader();
                // Each link of loginResult → access token → token string is checked, and a null at
                // any point ends the flow with the general error.
                if (loginResult == null || loginResult.getAccessToken() == null ||
                        loginResult.getAccessToken().getToken() == null) {
                    Log.e(LOG_TAG, "facebook login: unknown error (received a null login result or a null access token or a null access token value)");
                    showToast(R.string.toktv_toast_general_error);
                    finish();
                } else {
                    facebookToken = loginResult.getAccessToken().getToken();
                    // Step 3 is posted to mainHandler instead of being called inside the SDK
                    // callback, so it runs after the callback has returned.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doFacebookSignUpStep3();
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                // A cancelled Facebook login closes the screen without any message.
                finish();
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(LOG_TAG, "facebook login: unknown error", e);
                showToast(R.string.toktv_toast_general_error);
                finish();
            }
        });

        doFacebookSignUpStep1();
    }

    @Override
    protected void onStart() {
        super.onStart();
        TokTvClient.getInstance().attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TokTvClient.getInstance().detach(this);
    }

    /**
     * Back presses do nothing, so the flow can only end through its own finish calls.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The loader is hidden before the result is handled. The Facebook CallbackManager gets the
        // result first, and only results it does not handle fall through to the request-code
        // check.
        hideLoader();
        if (callbackManager == null ||
                !callbackManager.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == 106) {
                if (signUpStep == 2) {
                    if (resultCode == RESULT_OK) {
                        // The privacy string comes from PrivacyPolicyLoginActivity, for example
                        // "none|marketing", and step 3 is posted to run with it.
                        privacySetting = data.getStringExtra("privacy");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doFacebookSignUpStep3();
                            }
                        });
                    } else {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * FACEBOOK SIGN UP: STEP 1
     * Just start Facebook login process via Facebook SDK
     */
    private void doFacebookSignUpStep1() {
        TokTvConfig.logDebug(LOG_TAG, "Performing doFacebookSignUpStep1");
        signUpStep = 1;
        try {
            // Any existing Facebook session is logged out before the new login, and an error while
            // doing so is ignored.
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
        } catch (Exception ignore) {
        }
        List<String> permissionNeeds = new ArrayList<String>();
        Collections.addAll(permissionNeeds, FACEBOOK_PERMISSIONS);
        // The outcome arrives through onActivityResult, which passes it to callbackManager and
        // from there to the callback registered in onCreate.
        loginManager.logInWithReadPermissions(this, permissionNeeds);
    }

    /**
     * FACEBOOK SIGN UP: STEP 3
     * We log the user with it's Facebook token on the server
     * They will return us a generated account to login with on the TokTv server
     */
    private void doFacebookSignUpStep3() {
        TokTvConfig.logDebug(LOG_TAG, "Performing doFacebookSignUpStep3");
        // facebookToken must already be set by the SDK callback. privacySetting may still be null,
        // and it is sent as it is.
        signUpStep = 3;

        showLoader();
        TokTvClient.getInstance().registerWithFacebook(facebookToken, privacySetting,
                new TokTvClient.Callback<FacebookRegistrationResult, Exception>() {
                    @Override
                    public void onSuccess(FacebookRegistrationResult data) {
                        try {
                            User user = UserManager.getUserByJid(FacebookLoginActivity.this, data.getJid());
                            String password = data.getPassword();
                            // The analytics events here and in onError use the application context
                            // instead of the activity.
                            Analytics.track(TokTvConfig.appContext, "User", "Authentication", "Facebook", 1L);
                            loginWithUser(user, password, privacySetting);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "unable to handle success facebook registration response", e);
                            // onError hides the loader, records the failure, shows the toast and
                            // finishes, and finish is then called again here.
                            onError(new Exception("unable to handle success facebook registration response", e));
                            finish();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        hideLoader();
                        Analytics.track(TokTvConfig.appContext, "User", "Authentication", "Facebook", 0L);
                        Log.e(LOG_TAG, "unable to register with facebook", e);
                        showToast(R.string.toktv_toast_general_error);
                        finish();
                    }
                });
    }

    /**
     * FACEBOOK SIGN UP: STEP 4
     * We log in the newly generated Facebook user
     *
     * @param user         the user to log in
     * @param password     his account password
     * @param privacy      the privacy setting to send once logged in
     */
    private void loginWithUser(final User user, String password,
                               final String privacy
    ) {
        TokTvConfig.logDebug(LOG_TAG, "Performing doFacebookSignUpStep4");
        signUpStep = 4;

        showLoader();

        // Always flagged as a registration login, because the credentials were just generated by
        // the Facebook registration call.
        Account account = new Account(user.getUsername(), password,
                null, true, false);
        Session.login(this, account, new Session.LoginCallback() {
            @Override
            public void onSuccess() {
                // The session is now logged in, and registrationCompleted only sends the optional
                // consent string and closes.
                FacebookLoginActivity.this.registrationCompleted(privacy);
            }

            @Override
            public void onWrongCredentials() {
                Log.e(LOG_TAG,
                        "login error: server said wrong credentials, but this is odd since " +
                                "the server itself returned this credentials after a facebook " +
                                "registration process...");
                hideLoader();
                showToast(R.string.toktv_toast_general_error);
                finish();
            }

            @Override
            public void onError(Exception e) {
                hideLoader();
                showToast(R.string.toktv_toast_general_error);
                finish();
            }
        });
    }

    /**
     * FACEBOOK SIGN UP: STEP 5 (successfully completed)
     * Registration and login done. Log event on the server.
     *
     * @param privacy the privacy setting to send, or null
     */
    private void registrationCompleted(String privacy) {
        TokTvConfig.logDebug(LOG_TAG, "Performing onRegistrationCompleted");
        // A null privacy value skips the server call. Either way the activity finishes at once,
        // without waiting for the call to return.
        if (privacy != null) {
            TokTvClient.getInstance().logRegistration(privacy,
                    new TokTvClient.Callback<Void, Exception>() {
                        @Override
                        public void onSuccess(Void data) {
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(LOG_TAG, "unable to log email registration", e);
                        }
                    });
        }
        hideLoader();
        finish();
    }

    private void showLoader() {
        loaderView.setVisibility(View.VISIBLE);
    }

    private void hideLoader() {
        loaderView.setVisibility(View.INVISIBLE);
    }

    private void showToast(int textResource) {
        try {
            Toast.makeText(this, textResource, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
        }
    }
}
