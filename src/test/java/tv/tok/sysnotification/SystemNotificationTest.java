package tv.tok.sysnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvConfig;

/** The SDK's pushes as the host hands them on (TokTv.handlePushNotification), shown as system notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SystemNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The notification shown for the SDK's push. */
    private Notification push(String type, String message, String sound) throws InterruptedException {
        Intent push = new Intent().putExtra("toktv.type", type).putExtra("toktv.message", message).putExtra("toktv.sound", sound);
        assertTrue(TokTv.handlePushNotification(app, push, 0, "App", Activity.class));
        int id = 4200 + ("message".equals(type) ? SystemNotification.Type.MESSAGE : SystemNotification.Type.MISSED_INVITE).ordinal();
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(id) == null; i++) {  // a sound is loaded first
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void pushedMessagesAreCountedUntilTheUserDismissesTheirNotification() throws Exception {
        assertEquals("Hala", shadowOf(push("message", "Hala", null)).getContentText().toString());
        Notification second = push("message", "Madrid", null);
        assertEquals(app.getString(R.string.toktv_notification_new_messages, 2), shadowOf(second).getContentText().toString());
        second.deleteIntent.send();  // dismissed: the receiver of the manifest resets the count
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Again", shadowOf(push("message", "Again", null)).getContentText().toString());
        SystemNotification.onNotificationDeleted(new Intent().putExtra("notificationType", SystemNotification.Type.MESSAGE.ordinal()));
    }

    @Test
    public void aPushedSoundFromTheServerIsPlayedFromACopyAndTheClickOpensTheHost() throws Exception {
        TokTvConfig.appContext = app;
        Notification invite = push("invite", "Ann called", "http://127.0.0.1:8090/sounds/goal.wav");
        assertEquals("file", invite.sound.getScheme());
        assertTrue(invite.sound.getPath().startsWith(TokTvConfig.getTempDir(app, true).getPath()));
        invite.contentIntent.send();
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
