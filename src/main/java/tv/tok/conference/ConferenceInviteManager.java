/*
 * Rings for an incoming conference invite and routes the user's answer back to a listener. start()
 * attaches to the client singleton, switches audio to ringtone mode, starts a repeating
 * ring-and-vibrate loop on the main thread, registers a receiver for ringtone events and opens
 * RingtoneActivity. Answers arrive as broadcasts carrying an "event" extra, sent by the activity
 * or by the notification actions. While the activity is in the background, an ongoing notification
 * stands in for it. The ringing flag gates every handler, so stop() runs once per start() and each
 * answer reaches the listener at most once.
 */
package tv.tok.conference;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.ColorUtils;
import tv.tok.util.VibrationUtils;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.ui.conference.RingtoneActivity;
import tv.tok.user.User;
import tv.tok.xmpp.TokTvClient;

public class ConferenceInviteManager
{
    /**
     * Only one of these callbacks fires per ringing session, because stop() clears the ringing
     * flag before the listener is called.
     */
    public interface InviteListener
    {
        void onAccept();

        void onReject();

        void onRejectWithMessage();
    }

    /**
     * Static, so the ring loop always runs on the main thread and all instances share this
     * handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Including the package name gives each host app its own action string for these broadcasts.
     */
    public static final String RINGTONE_EVENT_ACTION = "toktv_ringtone_event:" + TokTvConfig.packageName;

    // Receives the user's answer from the ringtone activity or the notification actions
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts with any other action are ignored.
            if (!RINGTONE_EVENT_ACTION.equals(intent.getAction())) return;

            // Unknown or missing event values fall through every branch and are ignored.
            final String event = intent.getStringExtra("event");
            if ("accept".equals(event))
            {
                onAccept();
            }
            else if ("reject".equals(event))
            {
                onReject();
            }
            else if ("reject_message".equals(event))
            {
                onRejectWithMessage();
            }
            else if ("ringtone_activity_started".equals(event))
            {
                onActivityStarted();
            }
            else if ("ringtone_activity_stopped".equals(event))
            {
                onActivityStopped();
            }
        }
    };

    /**
     * Reposts itself every 3000 ms, so the ringtone replays and the phone vibrates until stop()
     * removes the callback; a 10 s ring plays at 0, 3, 6 and 9 s.
     */
    private final Runnable ringtoneLoop = new Runnable()
    {
        @Override
        public void run()
        {
            ringtone.play();
            VibrationUtils.vibrateUnlessSilent(context);
            mainHandler.postDelayed(this, 3000);
        }
    };

    private Context context;
    private User inviter;
    /**
     * Set by start() and cleared by stop(); every event handler checks it, so late broadcasts
     * after an answer do nothing.
     */
    private boolean ringing = false;
    /**
     * True while RingtoneActivity reports that it is showing; stop() uses it to decide whether the
     * activity must be told to dismiss.
     */
    private boolean activityStarted = false;
    private boolean notificationShown = false;

    private InviteListener listener;
    private Ringtone ringtone;
    /**
     * Saved by enterCallAudioMode() and restored by restoreAudioMode().
     */
    private int previousAudioMode;

    ConferenceInviteManager(Context context)
    {
        this.context = context;

        // Points the ringtone at the library's raw invite sound inside the host package.
        final Uri ringtoneUri = Uri.parse("android.resource://" + TokTvConfig.packageName + "/" + R.raw.tok_invite);
        ringtone = RingtoneManager.getRingtone(this.context, ringtoneUri);

        // Audio attributes exist only from API 21, so older devices keep the default stream.
        if (Build.VERSION.SDK_INT >= 21)
        {
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        }
    }

    void setListener(InviteListener listener)
    {
        this.listener = listener;
    }

    void setInviter(User user)
    {
        inviter = user;
    }

    /**
     * Does nothing if already ringing, so repeated calls do not register the receiver twice.
     * setInviter() must be called first, because the activity intent reads the inviter's JID.
     */
    void start()
    {
        if (!ringing)
        {
            ringing = true;

            TokTvClient.getInstance().attach(this);
            enterCallAudioMode();
            mainHandler.post(ringtoneLoop);
            final IntentFilter eventFilter = new IntentFilter(RINGTONE_EVENT_ACTION);
            if (Build.VERSION.SDK_INT >= 33)
            {
                context.registerReceiver(eventReceiver, eventFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                context.registerReceiver(eventReceiver, eventFilter);
            }

            final Intent intent = new Intent(context, RingtoneActivity.class);
            intent.putExtra("inviter", inviter.getJid());
            ActivityLauncher.launch(context, intent);
        }
    }


    /**
     * Only acts if no answer has arrived yet: it stops the ringing, then posts a missed-invite
     * notification that opens the engine's intent, or the app's launch intent if the engine has
     * none.
     */
    void showMissedInviteNotification()
    {
        if (ringing)
        {
            stop();

            // Stays 0 if the package lookup throws.
            int notificationIcon = 0;
            try
            {
                notificationIcon = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
            }
            catch (Exception ignored)
            {
            }
            final String title = context.getString(R.string.toktv_app_name);
            final String text = context.getString(R.string.toktv_notification_missed_conference_invite, inviter.getDisplayName());

            final TokTvEngine engine = TokTvEngine.getInstance();
            Intent launcher = engine.getIntent();
            if (launcher == null)
            {
                launcher = context.getPackageManager().getLaunchIntentForPackage(TokTvConfig.packageName);
            }

            SystemNotification.showNotification(context,
                    SystemNotification.Type.MISSED_INVITE,
                    notificationIcon,
                    title,
                    text,
                    (Uri) null,
                    null,
                    launcher);
        }
    }

    /**
     * Every caller checks ringing first, so the receiver registered in start() is unregistered
     * exactly once. The loop callback is removed before the ringtone is stopped, so the loop
     * cannot restart playback.
     */
    private void stop()
    {
        ringing = false;

        mainHandler.removeCallbacks(ringtoneLoop);
        ringtone.stop();
        restoreAudioMode();
        context.unregisterReceiver(eventReceiver);
        cancelIncomingNotification();

        // Only a visible activity needs the dismiss broadcast; otherwise the notification
        // cancelled above was the only UI.
        if (activityStarted)
        {
            context.sendBroadcast(new Intent(RingtoneActivity.ACTION_DISMISS));
        }

        TokTvClient.getInstance().detach(this);
    }

    /**
     * Remembers the current mode so it can be put back once ringing ends.
     */
    private void enterCallAudioMode()
    {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousAudioMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_RINGTONE);
    }

    private void restoreAudioMode()
    {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Restores the mode only if it is still the ringtone mode, so a mode that something else
        // set in the meantime is left alone.
        if (audioManager.getMode() == AudioManager.MODE_RINGTONE)
        {
            audioManager.setMode(previousAudioMode);
        }
    }

    /**
     * Posts an ongoing call-category notification with accept and reject actions. These actions
     * send the same broadcasts the activity sends. Id 4199 must match the one cancelled in
     * cancelIncomingNotification().
     */
    private void showIncomingNotification()
    {
        if (!notificationShown)
        {
            notificationShown = true;

            final String text = context.getString(R.string.toktv_notification_incoming_conference_invite, inviter.getDisplayName());
            final Intent regularEventIntent = new Intent(context, RingtoneActivity.class);
            regularEventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            final Intent acceptIntent = new Intent(RINGTONE_EVENT_ACTION);
            acceptIntent.setPackage(context.getPackageName());
            acceptIntent.putExtra("event", "accept");

            final Intent rejectIntent = new Intent(RINGTONE_EVENT_ACTION);
            rejectIntent.setPackage(context.getPackageName());
            rejectIntent.putExtra("event", "reject");

            final NotificationCompat.Builder builder = buildNotification(text);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(false);
            if (Build.VERSION.SDK_INT >= 21)
            {
                builder.setVibrate(new long[]{});
            }
            builder.setLights(ColorUtils.resolveColor(context, R.color.toktv_theme_color), 250, 500);
            // Tapping the body reopens RingtoneActivity instead of answering.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, regularEventIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            // Distinct request codes keep the accept and reject actions from sharing one PendingIntent
            builder.addAction(0, context.getString(R.string.toktv_accept), PendingIntent.getBroadcast(context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(0, context.getString(R.string.toktv_reject), PendingIntent.getBroadcast(context, 1, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(4199, builder.build());
        }
    }

    private void cancelIncomingNotification()
    {
        if (notificationShown)
        {
            notificationShown = false;

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(4199);
        }
    }

    /**
     * Adds the app icon as the large icon when it can be decoded. A failed lookup is logged, and
     * the notification is still built without that icon.
     */
    private NotificationCompat.Builder buildNotification(String text)
    {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.toktv_ic_notification);
        try
        {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Bitmap bitmap = null;
            if (info.applicationInfo.icon != 0)
            {
                bitmap = BitmapFactory.decodeResource(context.getResources(), info.applicationInfo.icon);
            }
            if (bitmap != null)
            {
                builder.setLargeIcon(bitmap);
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        builder.setContentTitle(context.getString(R.string.toktv_app_name));
        builder.setTicker(text);
        builder.setContentText(text);
        return builder;
    }

    /**
     * onAccept, onReject and onRejectWithMessage follow the same pattern: stop ringing first, then
     * notify the listener if one is set.
     */
    private void onAccept()
    {
        if (ringing)
        {
            stop();

            if (listener != null)
            {
                listener.onAccept();
            }
        }
    }

    private void onReject()
    {
        if (ringing)
        {
            stop();

            if (listener != null)
            {
                listener.onReject();
            }
        }
    }

    private void onRejectWithMessage()
    {
        if (ringing)
        {
            stop();

            if (listener != null)
            {
                listener.onRejectWithMessage();
            }
        }
    }

    private void onActivityStarted()
    {
        if (ringing)
        {
            activityStarted = true;
            cancelIncomingNotification();
        }
    }

    /**
     * The activity went to the background while still ringing, so the notification is shown to
     * keep the invite answerable.
     */
    private void onActivityStopped()
    {
        if (ringing)
        {
            activityStarted = false;
            showIncomingNotification();
        }
    }
}
