/*
 * Keeps itself running for 15 seconds after its most recent start command and stays attached to
 * TokTvClient for that time. Each onStartCommand restarts the countdown. When the countdown runs
 * out the service stops itself, and onDestroy detaches it from the client. For example, starts at
 * 0 s and 10 s make it stop at about 25 s.
 */
package tv.tok.ui.conference;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import tv.tok.xmpp.TokTvClient;

public class RingtoneService extends Service
{
    /**
     * Makes sure attach runs only once per service instance, however many start commands arrive.
     */
    private boolean started = false;
    
    /**
     * Static and shared, but stopRunnable is per instance, so removeCallbacks touches only this
     * service's pending stop.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            RingtoneService.this.stopSelf();
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        started = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(!started)
        {
            started = true;
            TokTvClient.getInstance().attach(this);
        }
        
        // Removing before posting leaves a single pending stop, so the countdown always measures
        // from the latest start.
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, 15000);
        
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        started = false;
        // Detaching pairs with the single attach made in the first onStartCommand.
        TokTvClient.getInstance().detach(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
