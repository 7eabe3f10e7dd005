/*
 * Receives hit broadcasts, rebuilds the hit from its JSON extra according to the type extra, and
 * sends it on a background thread while holding a partial wake lock. A failed send goes back to
 * GaTracker with the attempt number raised by one and a configured delay, until the configured
 * attempt limit is reached.
 */
package tv.tok.analytics;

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

/**
 * Broadcast receiver used by {@link tv.tok.analytics.GaTracker} to dispatch Google Analytics events.
 *
 * @see tv.tok.analytics.GaTracker
 */
public class GaReceiver extends BroadcastReceiver {
	
	/**
	 * Prefixing with packageName scopes the action to this app's receiver declared in the manifest.
	 */
	public final static String actionName = TokTvConfig.packageName + ".ACTION_TOKTV_GA_REQUEST";
	public final static String trackableName = "ga_trackable";
	public final static String hitTypeName = "ga_type";
	public final static String attemptName = "ga_attempt_number";

	@Override
	public void onReceive(final Context context, Intent intent) {
		String type = intent.getStringExtra(hitTypeName);
		String data = intent.getStringExtra(trackableName);

		// Missing or empty payloads are ignored.
		if (StringUtils.isEmpty(data)) {
			return ;
		}

        final GaHit hit;
        try {
            JSONObject obj = new JSONObject(data);
            if ("screen_view".equals(type)) {
                hit = new GaScreenHit().fromJson(obj);
            }
            else if ("event".equals(type)) {
                hit = new GaEventHit().fromJson(obj);
            }
            else {
                // An unknown type lands in the catch below, and the broadcast is dropped.
                throw new Exception("invalid type " + type);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return ;
        }

		Resources resources = context.getResources();
		final String endpointUrl = resources.getString(R.string.toktv_ga_endpointUrl);
		final int maxAttempts = resources.getInteger(R.integer.toktv_ga_maxRetryOnFailureAttempts);
		final long retryDelay = resources.getInteger(R.integer.toktv_ga_retryOnFailureDelay);
        // The default of 1 covers intents sent without the attempt extra.
        final int attempt = intent.getIntExtra(attemptName, 1);

        // send on a worker thread while holding a partial wake lock, retry later on failure
		new Thread() {

			public void run() {
                // The wake lock keeps the CPU running while the network call continues after
                // onReceive has returned.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ga");
                wl.acquire();
				try {
					GaSender.send(hit, endpointUrl);
				}
				catch (Throwable ex) {
					Log.w(TokTvConfig.logTagPrefix + ".GAReceiver", "error", ex);
					
					// With a limit of 3, failures on attempts 1 and 2 schedule a retry, and a
					// failure on attempt 3 ends the hit.
					if (attempt < maxAttempts) {
						GaTracker.getInstance().dispatch(hit, attempt + 1, retryDelay);
					}
				} finally {
                    // Released in finally, so the lock is freed whether the send succeeds or
                    // throws.
                    wl.release();
                }
			}

        }.start();

	}
	
}
