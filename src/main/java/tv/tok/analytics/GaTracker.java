/*
 * Process-wide tracker that stamps hits with the stored client id, the tracking id, the app
 * fields, a timestamp and the shared custom dimensions. It then sends each hit as JSON inside a
 * broadcast intent to GaReceiver. initialize must run before getInstance returns anything other
 * than null. First sends are broadcast at once, while retries come back through dispatch with a
 * delay and are scheduled as alarms that fire the same broadcast later.
 */
package tv.tok.analytics;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * Utility class that sends Google analytics events using a custom broadcast intent.
 * Only works if GaReceiver is in the application manifest.
 * Usage:
 *
 * <pre>
 *  public class SampleActivity extends Activity {
 *
 *      public void onCreate(Bundle instance) {
 *          super.onCreate(instance);
 *          setContentView(R.layout.activity_main);
 *
 *          GaTracker.initialize(this);
 *
 *          GaTracker.getInstance().trackScreen(new GaScreenHit("SampleActivity"));
 *      }
 *
 *  }
 * </pre>
 *
 * @see tv.tok.analytics.GaReceiver
 */
public class GaTracker {

    /**
     * Holds the application's tracker; it stays null until initialize is called.
     */
    @SuppressLint("StaticFieldLeak")
    public static GaTracker instance = null;

    /** Request codes that keep each retry alarm's PendingIntent separate. */
    private static final AtomicInteger retryRequestCode = new AtomicInteger((int) System.currentTimeMillis());

    /** The custom dimensions of the login message, sent with every hit. */
    private static final Map<Integer, String> customDimensions = new ConcurrentHashMap<>();

    /**
     * Values set here reach only hits tracked afterwards, because fillDefaults copies the map into
     * each hit.
     */
    public static void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
    }

    /**
     * Calling this again replaces the tracker, and the new tracker reads the saved client id
     * again.
     */
    static synchronized public void initialize(Context context) {
        instance = new GaTracker(context);
    }

    static synchronized public GaTracker getInstance() {
        return instance;
    }

    private Context context;
    private String trackingId;
    private String clientId;
    private String appId;
    private String appName;
    private String appVersion;

    private GaTracker(Context context) {
        SharedPreferences prefs = TokTvConfig.getUserPrefs(context);

        String clientId = prefs.getString("gaClientId", null);

        // An id is created only when none is saved: the MD5 hex of a random UUID, stored under
        // gaClientId and reused by later trackers.
        if (clientId == null) {
            clientId = md5(UUID.randomUUID().toString());

            // save the hash to user preferences.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gaClientId", clientId);
            editor.apply();
        }

        this.context = context;
        this.trackingId = TokTvEnvironment.getInstance(context).getGaAccountId();
        this.clientId = clientId;
        this.appId = TokTvConfig.packageName;
        this.appName = TokTvConfig.appCodename;
        this.appVersion = TokTvConfig.appVersionName + "/" + TokTvConfig.sdkVersion;
    }

    public void trackScreen(GaScreenHit hit) {
        fillDefaults(hit);

        dispatch(hit, 1, 0);
    }

    public void trackEvent(GaEventHit hit) {
        fillDefaults(hit);

        dispatch(hit, 1, 0);
    }

    /**
     * Runs once per tracked hit, so a retried hit keeps the time it was tracked rather than the
     * time of the retry.
     */
    private void fillDefaults(GaHit hit) {
        hit.setTimestamp(System.currentTimeMillis());
        hit.setTrackingId(trackingId);
        hit.setClientId(clientId);
        hit.setAppId(appId);
        hit.setAppName(appName);
        hit.setAppVersion(appVersion);
        // Shared dimensions are written after any set on the hit itself, so a shared value
        // replaces a hit value with the same index.
        for (Map.Entry<Integer, String> dimension : customDimensions.entrySet()) {
            hit.setCustomDimension(dimension.getKey(), dimension.getValue());
        }
    }

    /* package */ void dispatch(GaHit hit, int attemptNumber, long delayInMillis) {
        Intent intent = new Intent(GaReceiver.actionName);
        if (hit instanceof GaScreenHit) {
            intent.putExtra(GaReceiver.hitTypeName, "screen_view");
        }
        else if (hit instanceof GaEventHit) {
            intent.putExtra(GaReceiver.hitTypeName, "event");
        }

        // The hit travels as JSON text, so changes to the object after dispatch do not reach the
        // receiver.
        intent.putExtra(GaReceiver.trackableName, hit.toJson().toString());
        intent.putExtra(GaReceiver.attemptName, attemptNumber);

        // Retries are scheduled through AlarmManager instead of being broadcast directly. A new
        // request code per retry keeps pending retries from replacing each other.
        if (delayInMillis > 0) {
            int requestCode = retryRequestCode.incrementAndGet();
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // RTC uses wall-clock time and does not wake the device; the alarm is delivered once
            // the device is awake.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayInMillis, pending);
        }
        else {
            context.sendBroadcast(intent);
        }
    }

    private String md5(String s) {
        MessageDigest digest;
        String hash = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Each byte is masked to 0..255 and padded to two hex digits, so -1 becomes ff and 10
            // becomes 0a, giving 32 characters for the 16-byte digest.
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();

        }catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the method returns null.
            e.printStackTrace();
        }
        return hash;
    }

}
