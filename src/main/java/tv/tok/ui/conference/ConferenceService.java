/*
 * Builds the in-call notification once per service instance and promotes the service to the
 * foreground with it; later start commands only return. The application icon is used as the large
 * icon when one can be decoded. Tapping the notification launches the intent supplied by
 * TokTvEngine, if there is one. The service is not recreated after the system kills it and does
 * not support binding.
 */
package tv.tok.ui.conference;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import tv.tok.R;
import tv.tok.TokTvEngine;

/**
 * Runs in the foreground with an ongoing in-call notification.
 */
public class ConferenceService extends Service
{
    /**
     * Prevents repeated startService calls from rebuilding the notification; reset when a new
     * instance is created.
     */
    private boolean foregroundStarted;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        foregroundStarted = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(!foregroundStarted)
        {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.toktv_ic_notification);
            // The large icon is optional. Any failure in looking it up or decoding it is printed,
            // and the notification is built without it.
            try
            {
                PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                // A zero icon resource means the application declares no icon, so decoding is
                // skipped.
                if(packageInfo.applicationInfo.icon != 0)
                {
                    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), packageInfo.applicationInfo.icon);
                    if(icon != null)
                    {
                        notificationBuilder.setLargeIcon(icon);
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            notificationBuilder.setTicker(this.getString(R.string.toktv_notification_incall_ticker));
            notificationBuilder.setContentTitle(this.getString(R.string.notification_incall_title));
            notificationBuilder.setContentText(this.getString(R.string.toktv_notification_incall_text));
            Intent openAppIntent = TokTvEngine.getInstance().getIntent();
            // Without an intent, the notification still shows but tapping it opens nothing.
            if(openAppIntent != null)
            {
                // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 0, so
                // the newest intent and its extras are used.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);
            }
            // Notification id 1 ties the notification to this foreground service.
            this.startForeground(1, notificationBuilder.build());
            
            foregroundStarted = true;
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until someone
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Start-only service; binding is refused by returning null.
        return null;
    }
}
