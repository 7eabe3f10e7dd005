package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tv.tok.TokTv;
import tv.tok.realmadridchina.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DebugActivityTest {

    private static DebugActivity open() {
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class);
        // as in SettingsActivityTest: the orientation ToolbarActivity asks for, up front
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().get();
    }

    @Test
    public void showsAndCopiesThePushTokenAndOpensTheSettings() {
        TokTv.setDeviceToken(RuntimeEnvironment.getApplication(), "token-1");
        DebugActivity activity = open();
        assertEquals("token-1", ((TextView) activity.findViewById(R.id.debug_push_device_token)).getText().toString());
        activity.findViewById(R.id.debug_copy_push_device_token).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.debug_environment_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutATokenShowsNoneAndNothingToCopy() {
        DebugActivity activity = open();
        assertEquals("N/A", ((TextView) activity.findViewById(R.id.debug_push_device_token)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.debug_copy_push_device_token).getVisibility());
    }
}
