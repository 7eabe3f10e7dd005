package tv.tok.sysnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.audio.SoundCache;
import tv.tok.audio.SoundPlayer;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;

/**
 * Class that handles system (Android) notifications.
 */
public class SystemNotification {

    /**
     * Counts MESSAGE notifications since one was last dismissed. It lives only as long as the
     * process, and onNotificationDeleted resets it. Clicking a notification does not reset it.
     */
    private static int unreadMessageCount = 0;

    /**
     * Posts the notification for the given type, replacing any earlier one of the same type. A
     * largeIconRes of 0 means no large icon, and a null soundUri falls back to the default
     * notification sound.
     */
    public static void showNotification(Context ctx, Type type, int largeIconRes, String contentTitle,
                                        String message, Uri soundUri, long[] vibrationPattern, Intent clickIntent) {

        // The sanitized text is what ends up as ticker and body.
        message = StringUtils.sanitize(message);

        String notificationTicker = null;

        // special message handling
        if (Type.MESSAGE.equals(type)) {

            // keep track of unread message count
            unreadMessageCount++;

            // From the second unread message on, the ticker shows a count instead of the text. For
            // example, a third message shows the new-messages string formatted with 3.
            if (unreadMessageCount > 1) {
                notificationTicker = ctx.getString(R.string.toktv_notification_new_messages, unreadMessageCount);
            }
        }

        // if there was no special ticker text, then default to message as ticker text
        if (notificationTicker == null) {
            notificationTicker = message;
        }

        // build and show message notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.toktv_ic_notification);

        // if there is a large icon to show, set it
        if (largeIconRes != 0) {
            Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), largeIconRes);
            mBuilder.setLargeIcon(bm);
        }

        mBuilder.setTicker(notificationTicker);

        if (vibrationPattern != null) {
            mBuilder.setVibrate(vibrationPattern);
        }

        mBuilder.setContentTitle(contentTitle);
        // The body reuses the ticker, so once more than one message is pending it also shows the
        // count.
        mBuilder.setContentText(notificationTicker);

        if (clickIntent != null) {
            // Request code 0 is shared by every notification; without FLAG_ONE_SHOT the click
            // intent can be sent more than once.
            mBuilder.setContentIntent(PendingIntent.getActivity(ctx, 0, clickIntent, 0));
        }

        // notification delete hook/pending intent
        Intent deleteIntent = new Intent(ctx, SystemNotificationDeleteReceiver.class);
        // The type is sent as its ordinal, so reordering Type changes which value
        // onNotificationDeleted reads back.
        deleteIntent.putExtra("notificationType", type.ordinal());
        mBuilder.setDeleteIntent(PendingIntent.getBroadcast(ctx, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT));

        // set sound if needed
        if (soundUri != null) {
            mBuilder.setSound(soundUri);
        } else {
            // use default notification sound
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // auto remove when clicked
        mBuilder.setAutoCancel(true);

        // The id is 4200 plus the type ordinal, so each type has at most one visible notification.
        // Any failure is printed and swallowed, and the caller is never told.
        try {
            // Gets an instance of the NotificationManager service
            NotificationManager mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(4200 + type.ordinal(), mBuilder.build());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * An http or https name is loaded through SoundCache, so the notification appears only when a
     * callback runs. Every failure there still shows the notification with the default sound. Any
     * other name is taken as a bundled raw sound.
     */
    public static void showNotificationWithSoundUrl(final Context ctx, final Type type, final int largeIconRes,
                                                    final String contentTitle, final String message, String audioResName,
                                                    final long[] vibrationPattern, final Intent clickIntent) {
        Uri soundUri = null;

        // if no sound to play, just show standard notification
        if (audioResName == null) {
            showNotification(ctx, type, largeIconRes, contentTitle, message, null, vibrationPattern, clickIntent);
        } else {
            // try to preload the audio file
            if (audioResName.startsWith("http://") || audioResName.startsWith("https://")) {
                SoundCache.load(ctx, audioResName, new SoundCache.Callback() {
                    @Override
                    public void onLoaded(File audioFile) {
                        // load the audio into a temp file
                        try {
                            // Each call copies the cached audio to a new temp file prefixed "gcm",
                            // and the notification plays that copy.
                            File tmpOutFile = File.createTempFile("gcm", "", TokTvConfig.getTempDir(ctx, true));

                            // copy audio file
                            IoUtils.copyFile(audioFile, tmpOutFile);

                            // show notification
                            showNotification(ctx, type, largeIconRes, contentTitle, message, Uri.fromFile(tmpOutFile), vibrationPattern, clickIntent);

                        } catch (Throwable t) {

                            t.printStackTrace();

                            // on error, just show notification without sound
                            showNotification(ctx, type, largeIconRes, contentTitle, message, null, vibrationPattern, clickIntent);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // just show non-sound notification
                        showNotification(ctx, type, largeIconRes, contentTitle, message, null, vibrationPattern, clickIntent);
                    }
                });

            } else {
                // just a bundled sound asset
                if (audioResName.equals("invite") || audioResName.startsWith("invite.")) {
                    // "invite" and any "invite.<ext>" map to the bundled sound, e.g. "invite.mp3"
                    // becomes "tok_invite".
                    audioResName = "tok_invite";
                }

                soundUri = SoundPlayer.uriForRawName(audioResName);

                // show notification
                showNotification(ctx, type, largeIconRes, contentTitle, message, soundUri, vibrationPattern, clickIntent);
            }
        }
    }

    /**
     * Reached through the delete receiver. A missing extra (-1) or an out-of-range ordinal is
     * ignored. Only a dismissed MESSAGE notification clears the unread count.
     */
    public static void onNotificationDeleted(Intent i) {
        int notificationTypeOrdinal = i.getIntExtra("notificationType", -1);

        Type[] values = Type.values();
        if (notificationTypeOrdinal >= 0 && notificationTypeOrdinal < values.length) {
            Type notificationType = values[notificationTypeOrdinal];

            if (Type.MESSAGE.equals(notificationType)) {
                unreadMessageCount = 0;
            }
        }
    }

    /**
     * Ordinals feed notification ids and delete extras, so add new values at the end.
     */
    public enum Type {
        MESSAGE,
        MISSED_INVITE
    }
}
