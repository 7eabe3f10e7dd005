package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GcmPushHandlerTest {

    @Test
    public void theSdksPushIsShownAndTheHostsIsLeftToTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent hostPush = new Intent().putExtra("type", "notification").putExtra("message", "{}");
        assertFalse(GcmPushHandler.handle(app, hostPush, 0, "App", Activity.class));
        assertEquals(0, shadowOf(notifications).size());

        Intent sdkPush = new Intent().putExtra("toktv.type", "message").putExtra("toktv.message", "Hi there");
        assertTrue(GcmPushHandler.handle(app, sdkPush, 0, "App", Activity.class));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Hi there", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }
}
