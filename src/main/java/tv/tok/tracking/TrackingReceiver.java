/*
 * Broadcast receiver that rebuilds a tracked record from intent extras and sends it on a
 * background thread. The type extra picks the subclass and the JSON extra supplies its fields. The
 * endpoint, retry limit and retry delay come from resources. On failure it asks the tracker
 * singleton to broadcast the record again later with the attempt number raised, so each retry
 * passes through this receiver again.
 */
package tv.tok.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.util.StringUtils;

public class TrackingReceiver extends BroadcastReceiver {

    public static final String ACTION_REQUEST =
                    TokTvConfig.packageName + ".ACTION_TOKTV_PW_REQUEST";

    @Override
    public void onReceive(final Context context, Intent intent) {

        String type = intent.getStringExtra("pw_type");
        String trackableJson = intent.getStringExtra("pw_trackable");

        // An intent without a JSON payload is ignored.
        if (!StringUtils.isEmpty(trackableJson)) {

            final Trackable trackable;

            try {
                JSONObject jo = new JSONObject(trackableJson);
                if ("screen_view".equals(type)) {
                    trackable = new ScreenViewTrackable().fromJson(jo);
                } else if ("event".equals(type)) {
                    trackable = new EventTrackable().fromJson(jo);
                } else {
                    throw new Exception("invalid type " + type);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            Resources resources = context.getResources();
            final String endpointUrl = resources.getString(R.string.toktv_pw_endpointUrl);
            final int maxRetryAttempts = resources.getInteger(R.integer.toktv_pw_maxRetryOnFailureAttempts);
            // Read as milliseconds, since Tracker.send adds it to the current wall-clock time.
            final long retryDelay = resources.getInteger(R.integer.toktv_pw_retryOnFailureDelay);
            // Defaults to 1 when the intent has no attempt number.
            final int attemptNumber = intent.getIntExtra("pw_attempt_number", 1);

            new Thread() {
                public void run() {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running until the network call ends; the
                    // finally block releases it whether or not the send succeeds.
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pw");
                    wl.acquire();
                    try {
                        TrackingSender.send(trackable, endpointUrl);
                    } catch (Throwable e) {
                        Log.w(TokTvConfig.logTagPrefix + ".PWReceiver", "error", e);

                        // Retries stop once the count reaches the limit. With a limit of 3,
                        // failures on attempts 1 and 2 reschedule the record and a failing attempt
                        // 3 drops it, so there are at most 3 tries.
                        if (attemptNumber < maxRetryAttempts) {
                            Tracker tracker = Tracker.getInstance();
                            tracker.send(trackable, attemptNumber + 1, retryDelay);
                        }
                    } finally {
                        wl.release();
                    }
                }
            }.start();
        }
    }

}
