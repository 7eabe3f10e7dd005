package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;
import java.util.Scanner;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import tv.tok.TokTv;
import tv.tok.TokTvContentProvider;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.wxapi.WXEntryActivity;
import tv.tok.session.Session;

/**
 * Sign-up, sign-in, password recovery, WeChat sign-in and skipping it on the sign-in screen, against the REST user
 * service and WeChat's sign-in service of the HTTP stand-in (stubs/http_server.py), with the app's Application from the manifest, in
 * a sandbox of its own (see MainActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tv.tok.realmadridchina.startedsdk.login")
public class LoginActivityTest {

    // Retrofit delivers its callbacks on the main thread only on a VM that calls itself Dalvik;
    // it decides once, when it is first used, and the other test classes get the name back.
    private static final String vmName = System.setProperty("java.vm.name", "Dalvik");

    @AfterClass
    public static void restoreVmName() {
        System.setProperty("java.vm.name", vmName);
    }

    private LoginActivity activity;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // as in MainActivityTest: the SDK's provider is created as on a device
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        // as in SettingsActivityTest: the orientation ToolbarActivity asks for, up front
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity = controller.setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the screen until the page holding id is up, or the screen is finishing. */
    private void waitFor(int id) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.findViewById(id) != null || activity.isFinishing())
                return;
        }
    }

    /** The last code sent to phone for stage, read from the stand-in's outbox as the user reads a text message. */
    private String codeSentTo(String phone, String stage) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            try (InputStream in = new URL(AppState.config.getRestServicesBaseUrl() + "users/v1/sent").openStream()) {
                JSONArray sent = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = sent.length() - 1; i >= 0; i--) {
                    JSONObject message = sent.getJSONObject(i);
                    if (phone.equals(message.getString("phoneNumber")) && stage.equals(message.getString("stage")))
                        return message.getString("code");
                }
            }
        }
        return null;
    }

    private String signUp(String password) throws Exception {
        String phone = "139" + (10000000 + new Random().nextInt(90000000));
        tap(R.id.login_signin_link_signup);
        waitFor(R.id.login_signup_step1_phone_number);
        type(R.id.login_signup_step1_phone_number, phone);
        tap(R.id.login_signup_step1_check_accept_terms);
        tap(R.id.login_signup_step1_send_code);
        type(R.id.login_signup_step1_code, codeSentTo(phone, "register"));
        tap(R.id.login_signup_step1_action_next);
        waitFor(R.id.login_signup_step2_password1);
        type(R.id.login_signup_step2_password1, password);
        type(R.id.login_signup_step2_password2, password);
        tap(R.id.login_signup_step2_action_signup);
        waitFor(R.id.login_signin_phone_number);
        return phone;
    }

    private void signIn(String phone, String password) throws Exception {
        type(R.id.login_signin_phone_number, phone);
        type(R.id.login_signin_password, password);
        tap(R.id.login_signin_action_signin);
        for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsUpWithACodeAndSignsIn() throws Exception {
        String phone = signUp("secret1");
        signIn(phone, "secret2");
        assertEquals("wrong phone number or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        TokTv.clearUserIdentity("access_token");  // the other tests' SDK user signs out, as LogoutActivity does it
        signIn(phone, "secret1");
        assertTrue(activity.isFinishing());
        assertFalse(TextUtils.isEmpty(AppState.getToken(activity)));

        // signed out and in again: the same SDK account, with its friends and chats
        String jid = sdkUser();
        TokTv.clearUserIdentity("access_token");
        start();
        signIn(phone, "secret1");
        assertEquals(jid, sdkUser());
    }

    /** The SDK's user, once the SDK has signed in with the token that the sign-in handed it. */
    private static String sdkUser() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; Session.getCurrentUser() == null && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        return Session.getCurrentUser().getJid();
    }

    @Test
    public void recoversThePasswordWithACode() throws Exception {
        String phone = signUp("secret1");
        tap(R.id.login_signin_forgot_password);
        waitFor(R.id.login_recoverpassword_step1_phone_number);
        type(R.id.login_recoverpassword_step1_phone_number, phone);
        tap(R.id.login_recoverpassword_step1_send_code);
        type(R.id.login_recoverpassword_step1_code, codeSentTo(phone, "reset"));
        tap(R.id.login_recoverpassword_step1_action_next);
        waitFor(R.id.login_recoverpassword_step2_password1);
        type(R.id.login_recoverpassword_step2_password1, "secret2");
        type(R.id.login_recoverpassword_step2_password2, "secret2");
        tap(R.id.login_recoverpassword_step2_action_recoverpassword);
        waitFor(R.id.login_signin_phone_number);

        signIn(phone, "secret2");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsThePrivacyPolicyFromTheSignUpAndGoesBackThenSkipsTheSignIn() throws Exception {
        tap(R.id.login_signin_link_signup);
        waitFor(R.id.login_signup_step1_link_terms);
        tap(R.id.login_signup_step1_link_terms);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(activity.getString(R.string.web_privacy), page.getStringExtra("url"));

        tap(R.id.login_back);
        waitFor(R.id.login_signin_phone_number);
        assertFalse(activity.isFinishing());
        tap(R.id.login_back);   // login_skippable: the app without signing in
        assertTrue(activity.isFinishing());
        assertNull(AppState.getToken(activity));
    }

    @Test
    public void refusesAPhoneNumberOtherThanElevenDigitsAndAShortPassword() throws Exception {
        signIn("1380000000", "secret1");
        assertEquals(activity.getString(R.string.login_signin_toast_invalid_phone_number), ShadowToast.getTextOfLatestToast());
        signIn("13800000000", "short");
        assertEquals(activity.getString(R.string.login_signin_toast_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(AppState.getToken(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // the screen's pixels
    public void showsItsBackgroundPictureBehindTheForm() {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));  // as the device's screen draws it
        int[] corner = new int[2];
        ((View) activity.findViewById(R.id.login_container).getParent()).getLocationInWindow(corner);
        assertEquals(0xffe8eaf6, screen.getPixel(corner[0] + 4, corner[1] + 4));  // drawable/login_background's colour, in the form's margin
    }

    /** WeChat's answer to the app's sign-in request, as its callback activity gets it; WeChat itself can't run here. */
    private void weChatAnswers(int errCode, String code) throws InterruptedException {
        WXEntryActivity callback = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        callback.onResp(resp);
        for (long end = System.currentTimeMillis() + 10000; !callback.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsInWithTheCodeThatWeChatHandsToItsCallback() throws Exception {
        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertFalse(activity.isFinishing());

        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wechat-code-1");
        assertTrue(activity.isFinishing());
        String token = AppState.getToken(activity);
        assertFalse(TextUtils.isEmpty(token));

        // the same WeChat user again: the same token, so the same SDK account
        start();
        weChatAnswers(BaseResp.ErrCode.ERR_OK, "wechat-code-1");
        assertEquals(token, AppState.getToken(activity));
    }
}
