package tv.tok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.tok.sysnotification.SystemNotification;

/**
 * Shows the SDK's own push messages. They carry "toktv.type" ("message" or "invite"), the text in
 * "toktv.message" and optionally a sound name or URL in "toktv.sound"; any other push is left to
 * the host app.
 */
public class GcmPushHandler {

    public static boolean handle(Context context, Intent push, int notificationIcon, String title,
                                 Class<? extends Activity> launchActivity) {
        String type = push.getStringExtra("toktv.type");
        SystemNotification.Type notificationType;
        if ("message".equals(type)) {
            notificationType = SystemNotification.Type.MESSAGE;
        } else if ("invite".equals(type)) {
            notificationType = SystemNotification.Type.MISSED_INVITE;
        } else {
            return false;
        }
        Intent clickIntent = new Intent(context, launchActivity);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        SystemNotification.showNotificationWithSoundUrl(context, notificationType, notificationIcon, title,
                push.getStringExtra("toktv.message"), push.getStringExtra("toktv.sound"), null, clickIntent);
        return true;
    }
}
