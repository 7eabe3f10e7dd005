package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import tv.tok.TokTvContentProvider;
import tv.tok.realmadridchina.AppState;

/** With the app's Application and the SDK started, in a sandbox of its own (see MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "tv.tok.realmadridchina.startedsdk.logout")
public class LogoutActivityTest {

    @Test
    public void confirmedLogoutForgetsTheTokenAndOpensTheSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        // as in MainActivityTest: the SDK's provider is created as on a device
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        AppState.saveToken(app, "token-1");
        ActivityController<LogoutActivity> controller = Robolectric.buildActivity(LogoutActivity.class);
        // as in SettingsActivityTest: the orientation ToolbarActivity asks for, up front
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LogoutActivity activity = controller.setup().get();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppState.getToken(activity));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
