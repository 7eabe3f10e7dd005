package tv.tok.sysnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to get notification when a system notification is cleared any way other than clicking on it.
 */
public class SystemNotificationDeleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called only for dismissals; the type extra in the intent decides whether the unread
        // message count is reset.
        SystemNotification.onNotificationDeleted(intent);
    }
}
