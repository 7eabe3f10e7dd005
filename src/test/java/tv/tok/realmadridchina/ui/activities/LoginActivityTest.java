package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.pm.ActivityInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.tok.realmadridchina.AppConfig;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginActivityTest {
    // Signing in by phone against the user service: ApiClientTest (TokTv.setUserIdentity, the last
    // step here, needs the SDK started by the app's Application).

    @Before
    public void configure() {
        AppState.config = AppConfig.fromContext(RuntimeEnvironment.getApplication());
    }

    private LoginActivity signIn(String phone, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        // as in SettingsActivityTest: the orientation ToolbarActivity asks for, up front
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LoginActivity activity = controller.setup().get();
        ((EditText) activity.findViewById(R.id.login_signin_phone_number)).setText(phone);
        ((EditText) activity.findViewById(R.id.login_signin_password)).setText(password);
        activity.findViewById(R.id.login_signin_action_signin).performClick();
        return activity;
    }

    @Test
    public void refusesAPhoneNumberOtherThanElevenDigitsAndAShortPassword() {
        LoginActivity activity = signIn("1380000000", "secret1");
        assertEquals(activity.getString(R.string.login_signin_toast_invalid_phone_number), ShadowToast.getTextOfLatestToast());

        activity = signIn("13800000000", "short");
        assertEquals(activity.getString(R.string.login_signin_toast_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(AppState.getToken(activity));
    }
}
