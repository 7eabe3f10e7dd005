/*
 * Runs a phone-number login flow inside one activity by swapping inflated page views in a single
 * container: sign-in, two sign-up steps and two password-recovery steps. Each page validates its
 * fields locally, then calls a helper that shows the loader and enqueues a request on the user
 * API. The helper passes the Retrofit response to handleResponse, which runs the success action
 * only when both the HTTP status and the body's success flag hold. WeChat sign-in leaves the app
 * and returns through a local broadcast carrying the token. backAction, phoneNumber and
 * wechatPending carry state across page swaps.
 */
package tv.tok.realmadridchina.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.tok.TokTv;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.AppConfig;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.model.HttpResp;
import tv.tok.realmadridchina.model.User;
import tv.tok.realmadridchina.net.ApiClient;
import tv.tok.realmadridchina.ui.animation.FadeInAnimation;
import tv.tok.realmadridchina.ui.animation.FadeOutAnimation;
import tv.tok.realmadridchina.ui.animation.Transition;
import tv.tok.realmadridchina.util.Md5Util;

public class LoginActivity extends ToolbarActivity {

    /**
     * Static and bound to the main looper, so Runnables posted here run on the UI thread and can
     * outlive a single instance. Countdown ticks are posted with the "countdown" token so that
     * showPage and onDestroy can remove them. Every use writes the same string literal, and
     * literals are interned, so the token matches by identity.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    // Widgets
    private ViewGroup container;
    /**
     * Overlay shown during network requests and the WeChat round trip; showLoader and hideLoader
     * toggle its visibility and keep-screen-on flag together.
     */
    private View loader;
    /**
     * Shown when the activity is skippable or a sub-page has installed a back action, otherwise
     * invisible.
     */
    private View backButton;

    /**
     * Read from a boolean resource; when true the user may leave without signing in, with the back
     * button or the back key.
     */
    private boolean skippable;
    /**
     * Non-null while a sub-page is shown, and it then returns to the sign-in page instead of
     * finishing.
     */
    private Runnable backAction;
    /**
     * True from sending the WeChat auth request until the token broadcast arrives or the activity
     * starts again; in both cases the loader is taken down.
     */
    private boolean wechatPending;
    /**
     * Last phone number the user submitted, used to prefill the phone field whenever a page is
     * rebuilt; it starts empty and is updated only with values that passed isValidPhone.
     */
    private String phoneNumber;

    /**
     * Handles the result of the WeChat round trip on the local broadcast manager. The loader is
     * cleared whether or not a token arrived, so a broadcast without the extra leaves the user on
     * the current page.
     */
    private final BroadcastReceiver wxTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            wechatPending = false;
            hideLoader();
            if (intent.hasExtra("extra_access_token")) {
                loginWithToken(intent.getStringExtra("extra_access_token"));
            }
        }
    };

    /**
     * Built at field initialisation from ApiClient's shared instance; all requests from this
     * activity go through it.
     */
    private ApiClient.UserApi apiService = ApiClient.getInstance().userApi();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isRecreating() is true the rest of setup is skipped, including receiver
        // registration; onDestroy checks the same condition, so registration and unregistration
        // stay paired.
        if (isRecreating()) {
            return;
        }

        setContentView(R.layout.activity_login);

        getIntent();

        skippable = getResources().getBoolean(R.bool.login_skippable);

        backButton = findViewById(R.id.login_back);
        loader = findViewById(R.id.login_loader);
        container = (ViewGroup) findViewById(R.id.login_container);

        // INVISIBLE keeps the button's layout space, so setBackAction can reveal it later without
        // moving neighbouring views.
        backButton.setVisibility(skippable ? View.VISIBLE : View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        phoneNumber = "";

        // The sign-in page is the container's first child, so showPage adds it without a
        // transition.
        showSignInPage();

        // Hook receiver
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(wxTokenReceiver, new IntentFilter("action_wx_access_token_result"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop any running countdown
        uiHandler.removeCallbacksAndMessages("countdown");
        if (!isRecreating()) {
            // Unhook receiver
            LocalBroadcastManager.getInstance(this).unregisterReceiver(wxTokenReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isRecreating()) {
            return;
        }
        // If the activity becomes visible again while the WeChat request is still marked pending,
        // the loader is dropped so the page can be used. The receiver stays registered, so a later
        // token broadcast still logs in.
        if (wechatPending) {
            hideLoader();
            wechatPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        // A sub-page's action comes first, then finishing if skippable. When neither applies the
        // back key does nothing, so a non-skippable login cannot be dismissed from the sign-in
        // page.
        if (backAction != null) {
            backAction.run();
        } else if (skippable) {
            finish();
        }
    }

    private void showPage(View view) {
        // The first page is added directly. Each later page is added invisible on top, the
        // previous top child fades out and is removed, and the new one fades in. Example: with one
        // child, adding a second makes the count 2, so index 0 is the outgoing page.
        if (container.getChildCount() > 0) {
            // Stop any running countdown
            uiHandler.removeCallbacksAndMessages("countdown");
            view.setVisibility(View.INVISIBLE);
            container.addView(view);
            // Transition pages
            final View oldView = container.getChildAt(container.getChildCount() - 2);
            new FadeOutAnimation(oldView, R.anim.view_fade_out).addEndListener(new Transition.EndListener() {
                @Override
                public void onEnd(Transition transition, boolean canceled) {
                    // Removal waits for the fade-out to end, canceled or not, so during a
                    // transition the container briefly holds both pages.
                    container.removeView(oldView);
                }
            }).start();
            new FadeInAnimation(view, R.anim.view_fade_in).start();
        } else {
            container.addView(view);
        }
    }

    private void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Used for server-supplied messages from handleResponse, with the short duration; the resource
     * overload above uses the long one.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void setBackAction(@NonNull Runnable action) {
        // Every sub-page installs one; revealing the back button lets the user leave a sub-page
        // even when the login itself is not skippable.
        backAction = action;
        if (backButton.getVisibility() != View.VISIBLE) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    // Hide the back button if the page is not skippable
    private void clearBackAction() {
        backAction = null;
        // When skippable the button stays visible, because back then finishes the activity.
        if (!skippable && backButton.getVisibility() == View.VISIBLE) {
            backButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoader() {
        loader.setVisibility(View.VISIBLE);
        // Keeping the screen on stops the device sleeping during a request or the WeChat round
        // trip.
        loader.setKeepScreenOn(true);
    }

    private void hideLoader() {
        loader.setVisibility(View.INVISIBLE);
        loader.setKeepScreenOn(false);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies a valid token; the loader belongs to the
        // activity layout, so it is attached whichever page is shown.
        imm.hideSoftInputFromWindow(loader.getWindowToken(), 0);
    }

    private void loginWithToken(String token) {
        // Shared success path for password and WeChat sign-in: the token is saved in AppState and
        // given to TokTv as the access_token identity, then the activity closes. An empty or null
        // token is only logged, and the user stays on the current page.
        if (!TextUtils.isEmpty(token)) {
            AppState.saveToken(this, token);
            TokTv.setUserIdentity("access_token", token);
            finish();
        } else {
            Log.e("RMC.LoginActivity", "Empty SSO token");
        }
    }

    private void startCountdown(final Button button, int seconds, final int formatRes, final int defaultRes) {
        // Disabled until the deadline, so no second code can be requested from this button
        // meanwhile.
        button.setEnabled(false);

        // Deadline on the elapsedRealtime clock. Example: seconds = 60 at 10,000 ms gives 70,000;
        // a tick at 10,500 computes 69,500 / 1000 = 59 after truncation. A tick with under 1,000
        // ms left computes 0 and restores the button.
        final long endTime = seconds * 1000L + SystemClock.elapsedRealtime();
        @SuppressWarnings("UnnecessaryLocalVariable")
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // Calculate remain time
                long now = SystemClock.elapsedRealtime();
                int remain = (int) ((endTime - now) / 1000);
                if (remain > 0) {
                    button.setText(getString(formatRes, remain));
                    // Set callback
                    uiHandler.postAtTime(this, "countdown", SystemClock.uptimeMillis() + 1000);
                } else {
                    button.setText(defaultRes);
                    button.setEnabled(true);
                }
            }
        };
        // The first tick runs synchronously, so the button shows the full count at once.
        action.run();
    }

    private void showSignInPage() {
        // Each call inflates a fresh view, so coming back here from a sub-page rebuilds the form;
        // only the cached phoneNumber is restored.
        final View view = getLayoutInflater().inflate(R.layout.activity_login_signin, container, false);
        final Button wechat = (Button) view.findViewById(R.id.login_signin_wechat);
        CheckBox accept = (CheckBox) view.findViewById(R.id.login_signin_check_accept_terms);
        TextView label = (TextView) view.findViewById(R.id.login_signin_label_accept_terms);
        final EditText phone = (EditText) view.findViewById(R.id.login_signin_phone_number);
        final EditText password = (EditText) view.findViewById(R.id.login_signin_password);
        Button signIn = (Button) view.findViewById(R.id.login_signin_action_signin);
        TextView forgot = (TextView) view.findViewById(R.id.login_signin_forgot_password);
        TextView signUp = (TextView) view.findViewById(R.id.login_signin_link_signup);

        phone.setText(phoneNumber);

        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithWeChat();
            }
        });

        // The WeChat button's enabled state follows the terms checkbox; password sign-in does not
        // look at it.
        accept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                wechat.setEnabled(checked);
            }
        });

        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String phoneNum = phone.getText().toString().trim();
                String pwd = password.getText().toString();
                // An empty value would also fail the 11-character rule. The password is not
                // trimmed, so spaces count toward its 6-character minimum.
                if (TextUtils.isEmpty(phoneNum) || !isValidPhone(phoneNum)) {
                    showToast(R.string.login_signin_toast_invalid_phone_number);
                } else if (TextUtils.isEmpty(pwd) || !isValidPassword(pwd)) {
                    showToast(R.string.login_signin_toast_invalid_password);
                } else {
                    phoneNumber = phoneNum; // Cache phone number
                    signIn(phoneNum, pwd);
                }
            }
        });

        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecoverPasswordStep1Page();
            }
        });

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUpStep1Page();
            }
        });

        showPage(view);
        // Clearing the back action makes the back key finish (if skippable) or do nothing, instead
        // of reopening this page.
        clearBackAction();
    }

    private void showSignUpStep1Page() {
        final View view = getLayoutInflater().inflate(R.layout.activity_login_signup_step1, container, false);
        final EditText phone = (EditText) view.findViewById(R.id.login_signup_step1_phone_number);
        final EditText code = (EditText) view.findViewById(R.id.login_signup_step1_code);
        final Button sendCode = (Button) view.findViewById(R.id.login_signup_step1_send_code);
        Button next = (Button) view.findViewById(R.id.login_signup_step1_action_next);
        final CheckBox accept = (CheckBox) view.findViewById(R.id.login_signup_step1_check_accept_terms);
        TextView label = (TextView) view.findViewById(R.id.login_signup_step1_label_accept_terms);
        TextView link = (TextView) view.findViewById(R.id.login_signup_step1_link_terms);

        // Prefilled with the last submitted number, such as one typed on the sign-in page.
        phone.setText(phoneNumber);

        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String phoneNum = phone.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNum) || !isValidPhone(phoneNum)) {
                    showToast(R.string.login_signup_step1_toast_invalid_phone_number);
                } else if (!accept.isChecked()) {
                    showToast(R.string.login_signup_step1_toast_accept_terms);
                } else {
                    phoneNumber = phoneNum; // Cache phone number
                    // The button is passed along so that a successful request can start its
                    // 60-second countdown on it.
                    sendSignUpCode(phoneNum, sendCode);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String phoneNum = phone.getText().toString().trim();
                String checkCode = code.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNum) || !isValidPhone(phoneNum)) {
                    showToast(R.string.login_signup_step1_toast_invalid_phone_number);
                } else if (TextUtils.isEmpty(checkCode) || !isValidCode(checkCode)) {
                    showToast(R.string.login_signup_step1_toast_invalid_code);
                } else if (!accept.isChecked()) {
                    showToast(R.string.login_signup_step1_toast_accept_terms);
                } else {
                    // The server decides whether the code matches; only a successful check opens
                    // the password page.
                    verifySignUpCode(phoneNum, checkCode);
                }
            }
        });

        // Toggle accept checkbox
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept.toggle();
            }
        });

        // Open privacy page
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        showPage(view);
        // Back from any sign-up or recovery page, step 2 included, goes straight to the sign-in
        // page rather than to the previous step.
        setBackAction(new Runnable() {
            @Override
            public void run() {
                showSignInPage();
            }
        });
    }

    /**
     * phone and code come from the verified step 1 and are kept for the final register call;
     * neither can be edited on this page.
     */
    private void showSignUpPasswordPage(final String phone, final String code) {
        View view = getLayoutInflater().inflate(R.layout.activity_login_signup_step2, container, false);
        final EditText password1 = (EditText) view.findViewById(R.id.login_signup_step2_password1);
        final EditText password2 = (EditText) view.findViewById(R.id.login_signup_step2_password2);
        Button signUp = (Button) view.findViewById(R.id.login_signup_step2_action_signup);

        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String pwd1 = password1.getText().toString();
                String pwd2 = password2.getText().toString();
                if (TextUtils.isEmpty(pwd1) || !isValidPassword(pwd1)) {
                    showToast(R.string.login_signup_step2_toast_invalid_password1);
                } else if (!TextUtils.equals(pwd1, pwd2)) {
                    showToast(R.string.login_signup_step2_toast_invalid_password2);
                } else { // Signup
                    signUp(phone, code, pwd1);
                }
            }
        });

        showPage(view);
        setBackAction(new Runnable() {
            @Override
            public void run() {
                showSignInPage();
            }
        });
    }

    private void showRecoverPasswordStep1Page() {
        View view = getLayoutInflater().inflate(R.layout.activity_login_recoverpassword_step1, container, false);
        final EditText phone = (EditText) view.findViewById(R.id.login_recoverpassword_step1_phone_number);
        final EditText code = (EditText) view.findViewById(R.id.login_recoverpassword_step1_code);
        final Button sendCode = (Button) view.findViewById(R.id.login_recoverpassword_step1_send_code);
        Button next = (Button) view.findViewById(R.id.login_recoverpassword_step1_action_next);

        phone.setText(phoneNumber);

        // Unlike sign-up, recovery does not ask for terms acceptance before a code is sent.
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String phoneNum = phone.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNum) || !isValidPhone(phoneNum)) {
                    showToast(R.string.login_recoverpassword_step1_toast_invalid_phone_number);
                } else {
                    phoneNumber = phoneNum; // Cache phone number
                    sendRecoverCode(phoneNum, sendCode);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String phoneNum = phone.getText().toString().trim();
                String checkCode = code.getText().toString().trim();
                if (TextUtils.isEmpty(phoneNum) || !isValidPhone(phoneNum)) {
                    showToast(R.string.login_recoverpassword_step1_toast_invalid_phone_number);
                } else if (TextUtils.isEmpty(checkCode) || !isValidCode(checkCode)) {
                    showToast(R.string.login_recoverpassword_step1_toast_invalid_code);
                } else {
                    verifyRecoverCode(phoneNum, checkCode);
                }
            }
        });

        showPage(view);
        setBackAction(new Runnable() {
            @Override
            public void run() {
                showSignInPage();
            }
        });
    }

    /**
     * Mirrors the sign-up password page, but the final call resets the password for the verified
     * phone instead of registering.
     */
    private void showRecoverPasswordStep2Page(final String phone, final String code) {
        View view = getLayoutInflater().inflate(R.layout.activity_login_recoverpassword_step2, container, false);
        final EditText password1 = (EditText) view.findViewById(R.id.login_recoverpassword_step2_password1);
        final EditText password2 = (EditText) view.findViewById(R.id.login_recoverpassword_step2_password2);
        Button recover = (Button) view.findViewById(R.id.login_recoverpassword_step2_action_recoverpassword);

        recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String pwd1 = password1.getText().toString();
                String pwd2 = password2.getText().toString();
                if (TextUtils.isEmpty(pwd1) || !isValidPassword(pwd1)) {
                    showToast(R.string.login_recoverpassword_step2_toast_invalid_password1);
                } else if (!TextUtils.equals(pwd1, pwd2)) {
                    showToast(R.string.login_recoverpassword_step2_toast_invalid_password2);
                } else { // Reset password
                    resetPassword(phone, code, pwd1);
                }
            }
        });

        showPage(view);
        setBackAction(new Runnable() {
            @Override
            public void run() {
                showSignInPage();
            }
        });
    }

    private boolean isValidPhone(String phone) {
        // Only the length is checked: "12345678901" passes, "1234567890" fails, and any 11
        // characters are accepted whether digits or not.
        return phone.length() == 11;
    }

    // Any code is accepted
    private boolean isValidCode(String code) {
        return true;
    }

    private boolean isValidPassword(String password) {
        // Example: "abc12" (5 characters) fails and "abc123" passes; there is no upper bound.
        return password.length() >= 6;
    }

    private void signIn(String phone, String password)
    {
        showLoader();
        PushAgent pushAgent = PushAgent.getInstance(this);
        // The push agent's registration id is sent as the device id with login, register and
        // password reset.
        final String deviceId = pushAgent.getRegistrationId();
        Map<String, String> args = new HashMap<>();
        args.put("phoneNumber", phone);
        // Login, register and reset all pass the password through Md5Util.md5, so every request
        // sends it in the same form.
        args.put("password", Md5Util.md5(password));

        apiService.login(args, deviceId)
                .enqueue(new Callback<HttpResp<User>>() {
                    @Override
                    public void onResponse(Call<HttpResp<User>> call, final Response<HttpResp<User>> response) {
                        // Every callback takes the loader down before handling the result,
                        // whatever the outcome.
                        hideLoader();
                        handleResponse(response, response.body(), new Runnable() {
                            @Override
                            public void run() {
                                // When the body has no user data nothing happens, and the user
                                // stays on the sign-in page.
                                User user = response.body().getData();
                                if(user!=null)
                                    loginWithToken(user.getToken());
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HttpResp<User>> call, Throwable t) {
                        hideLoader();
                        showToast(R.string.toast_http_request_network_error);
                    }
                });
    }

    private void signInWithWeChat() {
        // The app id is read from AppConfig for this context.
        IWXAPI api = WXAPIFactory.createWXAPI(this, AppConfig.fromContext(this).getWechatAppId());
        // WeChat is installed ?
        if (api.isWXAppInstalled()) {
            // Set before the request goes out, so onStart and the receiver can clear the loader on
            // return.
            wechatPending = true;
            showLoader();
            final SendAuth.Req req = new SendAuth.Req();
            // The resulting access token reaches this activity through the
            // action_wx_access_token_result broadcast handled by wxTokenReceiver.
            req.scope = "snsapi_userinfo";
            req.state = "none";
            api.sendReq(req);
        } else {
            showToast(R.string.login_signin_wechat_toast_not_installed);
        }
    }

    private void sendSignUpCode(final String phone, final Button button) {
        showLoader();
        Map<String, String> args = new HashMap<>();
        args.put("phoneNumber", phone);
        // The stage value is the only difference from sendRecoverCode, which sends "reset".
        args.put("stage", "register");

        apiService.sendCode(args)
                .enqueue(new Callback<HttpResp>() {
                    @Override
                    public void onResponse(Call<HttpResp> call, final Response<HttpResp> response) {
                        hideLoader();
                        handleResponse(response, response.body(), new Runnable() {
                            @Override
                            public void run() {
                                // 60-second countdown on the pressed button; it stops early if the
                                // page is replaced.
                                startCountdown(button, 60, R.string.login_recoverpassword_step1_action_send_code_countdown,
                                        R.string.login_recoverpassword_step1_action_send_code);
                                showToast(R.string.login_signup_step1_toast_code_sent);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HttpResp> call, Throwable t) {
                        hideLoader();
                        showToast(R.string.toast_http_request_network_error);
                    }
                });
    }

    private void verifySignUpCode(final String phone, final String code) {
        showLoader();
        Map<String, String> args = new HashMap<>();
        args.put("phoneNumber", phone);
        args.put("checkCode", code);

        apiService.validateCode(args)
                .enqueue(new Callback<HttpResp>() {
                    @Override
                    public void onResponse(Call<HttpResp> call, final Response<HttpResp> response) {
                        hideLoader();
                        handleResponse(response, response.body(), new Runnable() {
                            @Override
                            public void run() {
                                // The verified phone and code are passed forward because the
                                // register request sends the code again.
                                showSignUpPasswordPage(phone, code);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HttpResp> call, Throwable t) {
                        hideLoader();
                        showToast(R.string.toast_http_request_network_error);
                    }
                });
    }

    private void signUp(final String phone, String code, String password) {
        showLoader();
        PushAgent pushAgent = PushAgent.getInstance(this);
        final String deviceId = pushAgent.getRegistrationId();
        Map<String, String> args = new HashMap<>();
        args.put("phoneNumber", phone);
        args.put("password", Md5Util.md5(password));
        // The check code goes out again with the registration, together with the hashed password
        // and the device id.
        args.put("checkCode", code);

        apiService.register(args, deviceId)
                .enqueue(new Callback<HttpResp>() {
                    @Override
                    public void onResponse(Call<HttpResp> call, Response<HttpResp> response) {
                        hideLoader();
                        handleResponse(response, response.body(), new Runnable() {
                            @Override
                            public void run() {
                                // After registering, the user goes back to sign-in with the cached
                                // phone number prefilled instead of being logged in.
                                showSignInPage();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HttpResp> call, Throwable t) {
                        hideLoader();
                        showToast(R.string.toast_http_request_network_error);
                    }
                });
    }

    private void sendRecoverCode(final String phone, final Button button) {
        showLoader();
        Map<String, String> args = new HashMap<>();
        args.put("phoneNumber", phone);
        args.put("stage", "reset");

        apiService.sendCode(args)
                .enqueue(new Callback<HttpResp>() {
                    @Override
                    public void onResponse(Call<HttpResp> call, final Response<HttpResp> response) {
                        hideLoader();
                        handleResponse(response, response.body(), new Runnable() {
                            @Override
                            public void run() {
                                startCountdown(button, 60, R.string.login_recoverpassword_step1_action_send_code_countdown,
                                        R.string.login_recoverpassword_step1_action_send_code);
                                showToast(R.string.login_signup_step1_toast_code_sent);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HttpResp> call, Throwable t) {
                        hideLoader();
                        showToast(R.string.toast_http_request_network_error);
                    }
                });
    }

    private void verifyRecoverCode(final String phone, final String code) {
        showLoader();
        Map<String, String> args = new HashMap<>();
        args.put("phoneNumber", phone);
        args.put("checkCode", code);

        apiService.validateCode(args)
                .enqueue(new Callback<HttpResp>() {
                    @Override
                    public void onResponse(Call<HttpResp> call, final Response<HttpResp> response) {
                        hideLoader();
                        handleResponse(response, response.body(), new Runnable() {
                            @Override
                            public void run() {
                                showRecoverPasswordStep2Page(phone, code);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HttpResp> call, Throwable t) {
                        hideLoader();
                        showToast(R.string.toast_http_request_network_error);
                    }
                });
    }

    private void resetPassword(String phone, String code, String password) {
        showLoader();
        PushAgent pushAgent = PushAgent.getInstance(this);
        String deviceId = pushAgent.getRegistrationId();
        Map<String, String> args = new HashMap<>();
        args.put("password", Md5Util.md5(password));
        args.put("checkCode", code);

        // Unlike the other calls, the phone number is a separate argument to updateUser, and the
        // map holds only the password and code.
        apiService.updateUser(phone, deviceId, args)
                .enqueue(new Callback<HttpResp>() {
                    @Override
                    public void onResponse(Call<HttpResp> call, final Response<HttpResp> response) {
                        hideLoader();
                        handleResponse(response, response.body(), new Runnable() {
                            @Override
                            public void run() {
                                showSignInPage();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HttpResp> call, Throwable t) {
                        hideLoader();
                        showToast(R.string.toast_http_request_network_error);
                    }
                });
    }

    private void handleResponse(Response response, HttpResp data, Runnable runnable) {
        // A non-2xx status logs the code and shows the generic network toast. A 2xx whose body
        // reports failure shows the server's own message. Only when both checks pass does the
        // success action run. On Android, Retrofit delivers these callbacks on the main thread, so
        // the action may touch views.
        if (response.isSuccessful()) {
            if (data.isSuccess()) {
                runnable.run();
            } else { // Show error message
                showToast(data.getMessage());
            }
        } else {
            Log.e("RMC.LoginActivity", "Http request error, code:" + response.code());
            showToast(R.string.toast_http_request_network_error);
        }
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, WebActivity.class);
        // The page address comes from a string resource and reaches WebActivity in the "url"
        // extra.
        intent.putExtra("url", getString(R.string.web_privacy));
        startActivity(intent);
    }
}
