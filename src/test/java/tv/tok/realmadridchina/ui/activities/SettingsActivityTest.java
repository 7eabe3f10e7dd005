package tv.tok.realmadridchina.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.tok.realmadridchina.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsActivityTest {

    private SettingsActivity chooseCustom(String host, String port) {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class);
        // A device keeps the orientation that ToolbarActivity requests across the recreation it
        // causes; Robolectric's new instance would ask again, so the request is made up front.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SettingsActivity activity = controller.setup().get();
        activity.findViewById(R.id.settings_environment_custom).performClick();
        ((EditText) activity.findViewById(R.id.settings_environment_custom_appid)).setText("app1");
        ((EditText) activity.findViewById(R.id.settings_environment_custom_host)).setText(host);
        ((EditText) activity.findViewById(R.id.settings_environment_custom_port)).setText(port);
        activity.findViewById(R.id.settings_save).performClick();
        return activity;
    }

    private SharedPreferences environment(Context context) {
        return context.getSharedPreferences("toktv_environment", Context.MODE_PRIVATE);
    }

    @Test
    public void savesTheCustomEnvironmentForTheSdk() {
        SettingsActivity activity = chooseCustom("127.0.0.1", "5222");
        SharedPreferences prefs = environment(activity);
        assertEquals("custom", prefs.getString("environment", null));
        assertEquals("app1", prefs.getString("appId", null));
        assertEquals("127.0.0.1", prefs.getString("xmppHost", null));
        assertEquals(5222, prefs.getInt("xmppPort", 0));
    }

    @Test
    public void refusesACustomEnvironmentWithoutHostOrWithABadPort() {
        SettingsActivity activity = chooseCustom("", "5222");
        assertEquals(activity.getString(R.string.settings_save_invalid_custom_host), ShadowToast.getTextOfLatestToast());
        assertFalse(environment(activity).contains("environment"));

        activity = chooseCustom("127.0.0.1", "0");
        assertEquals(activity.getString(R.string.settings_save_invalid_custom_port), ShadowToast.getTextOfLatestToast());
        assertFalse(environment(activity).contains("environment"));
    }
}
