/*
 * Turns push payloads into on-screen notifications. handlePushData copies a key/value map into
 * Intent extras and passes it to handleNotificationIntent. That method first offers the intent to
 * the TokTv SDK. Only if the SDK declines it does the method look for type "notification" with a
 * message whose JSON carries aps.alert.body, and show that body as a system notification.
 * registerToken forwards the device token to the SDK.
 */
package tv.tok.realmadridchina.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

import tv.tok.TokTv;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.ui.activities.MainActivity;
import tv.tok.realmadridchina.util.ResourceHelper;

public class PushManager {

    /**
     * Incremented after each notify call, so a new notification does not replace an earlier one.
     * The value lives only as long as the process, so ids restart at 0 after a restart.
     */
    private static int notificationId = 0;

    public static void registerToken(Context context, String token) {
        TokTv.setDeviceToken(context, token);
    }

    /**
     * Only when TokTv.handlePushNotification returns false is the intent checked for type
     * "notification" and a non-empty message.
     */
    public static void handleNotificationIntent(Context context, Intent intent) {
        /*
         * first let the SDK handle the intent; if it does not,
         * check if this is a notification message and show it.
         */
        if (!TokTv.handlePushNotification(context, intent, R.drawable.ic_appbar_appicon, context.getString(R.string.app_name), MainActivity.class)) {
            String type = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            if ("notification".equals(type) && !TextUtils.isEmpty(message)) {
                /* get the body text to display */
                String bodyText;
                try {
                    JSONObject root = new JSONObject(message);
                    // Expects a message shaped like {"aps":{"alert":{"body":"..."}}}. A missing
                    // level, or a level that is not an object, throws; the error is logged and the
                    // method ends without a notification.
                    JSONObject aps = root.getJSONObject("aps");
                    JSONObject alert = aps.getJSONObject("alert");
                    bodyText = alert.getString("body");
                } catch (Exception ex) {
                    Log.w("RMC.PushManager", "invalid message push notification message structure: " + message, ex);
                    return;
                }

                // An empty body string parses without error, so it is checked separately here.
                if (TextUtils.isEmpty(bodyText)) {
                    Log.w("RMC.PushManager", "invalid message push notification message structure, body is empty, null or missing");
                } else {
                    NotificationCompat.Builder b = new NotificationCompat.Builder(context);
                    b.setSmallIcon(R.drawable.ic_notification);
                    b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_appbar_appicon));
                    b.setTicker(bodyText);
                    b.setLights(ResourceHelper.getColor(context, R.color.colorAccent), 1000, 1000);
                    // The lights blink 1000 ms on and 1000 ms off in the accent colour. The
                    // vibration starts at once and lasts 250 ms.
                    b.setVibrate(new long[]{0, 250});
                    b.setContentTitle(context.getString(R.string.app_name));
                    b.setContentText(bodyText);
                    // Every notification uses request code 0 and the same MainActivity intent.
                    // The shared PendingIntent has no FLAG_ONE_SHOT, so it can be sent more than once.
                    b.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
                    b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    b.setAutoCancel(true);
                    try {
                        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Any failure from the notification service is logged here instead of
                        // propagating to the push handler.
                        nm.notify(notificationId++, b.build());
                    } catch (Throwable ex) {
                        Log.e("RMC.PushManager", "unable to show notification", ex);
                    }
                }
            }
        }
    }

    public static void handlePushData(Context context, Map<String, String> map) {
        // A null or empty map is ignored, so nothing is shown and the SDK is not consulted.
        if (map != null && map.size() != 0) {
            Intent intent = new Intent();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            handleNotificationIntent(context, intent);
        }
    }

}
