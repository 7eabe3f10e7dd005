package tv.tok.realmadridchina.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import tv.tok.realmadridchina.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushManagerTest {

    private static NotificationManager push(String message) {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("type", "notification");
        data.put("message", message);
        PushManager.handlePushData(context, data);
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void showsTheBodyOfANotificationMessage() {
        NotificationManager manager = push("{\"aps\":{\"alert\":{\"body\":\"Goal!\"}}}");
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Goal!", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dropsAMessageWhoseAlertIsNoObject() {
        assertEquals(0, shadowOf(push("{\"aps\":{\"alert\":\"Goal!\"}}")).size());
    }

    @Test
    public void tappingEachOfTwoNotificationsOpensTheApp() throws Exception {
        push("{\"aps\":{\"alert\":{\"body\":\"Goal!\"}}}");
        NotificationManager manager = push("{\"aps\":{\"alert\":{\"body\":\"Full time\"}}}");
        assertEquals(2, shadowOf(manager).size());
        Application app = RuntimeEnvironment.getApplication();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            notification.contentIntent.send();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
