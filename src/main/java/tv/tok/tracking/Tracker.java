/*
 * Singleton that stamps analytics records with per-install and per-device data and hands them to
 * the tracking broadcast receiver. init must run before getInstance returns anything but null, and
 * each construction counts a visit in shared preferences. trackScreenView and trackEvent fill the
 * common fields and broadcast at once. The package-private send is also used by the receiver to
 * schedule retries through the alarm service.
 */
package tv.tok.tracking;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.session.Session;
import tv.tok.user.User;

public class Tracker {

    @SuppressLint("StaticFieldLeak")
    public static Tracker instance = null;

    /**
     * Starts from a random seed and is incremented for each delayed send, so every scheduled
     * PendingIntent gets its own request code. With equal intents and a shared code, the system
     * would return the pending intent that already exists instead of making a new one.
     */
    private static final AtomicInteger requestCodes = new AtomicInteger(new Random().nextInt());

    private Context context;

    private String clientId;

    private int visitCount;

    private String appId;
    private String appPackage;
    private String appVersion;

    private String userLanguage;

    private String screenResolution;

    /**
     * Replaces any earlier instance, and each call counts another visit.
     */
    public static synchronized void init(Context context) {
        instance = new Tracker(context);
    }

    public static synchronized Tracker getInstance() {
        return instance;
    }

    private Tracker(Context applicationContext) {
        SharedPreferences prefs = TokTvConfig.getPrefs(applicationContext);
        SharedPreferences.Editor editor = prefs.edit();

        String clientId = prefs.getString("pwClientId", null);
        int visitCount;

        // On first launch a new 16-character hex client id is stored with visit count 1. After
        // that the stored count is incremented, so a stored 4 becomes 5.
        if (clientId == null) {
            clientId = randomHex(16);
            editor.putString("pwClientId", clientId);
            visitCount = 1;
            editor.putInt("pwVisitCounter", visitCount);
        } else {
            visitCount = prefs.getInt("pwVisitCounter", 1) + 1;
            editor.putInt("pwVisitCounter", visitCount);
        }

        // apply writes asynchronously; this instance uses the in-memory values set below.
        editor.apply();

        this.context = applicationContext;
        this.clientId = clientId;
        this.visitCount = visitCount;

        TokTvEnvironment env = TokTvEnvironment.getInstance(applicationContext);
        this.appId = env.getAppId();
        this.appPackage = TokTvConfig.packageName;
        this.appVersion = TokTvConfig.appVersionName + "/" + TokTvConfig.sdkVersion;
        this.userLanguage = TokTvConfig.language;

        WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null) {
            Point p = new Point();
            d.getSize(p);
            // The shorter side comes first, so a 1080 by 1920 display reads 1080x1920 in either
            // orientation.
            this.screenResolution = Math.min(p.x, p.y) + "x" + Math.max(p.x, p.y);
        } else {
            this.screenResolution = "";
        }
    }

    public void trackScreenView(ScreenViewTrackable t) {
        fillCommon(t);
        send(t, 1, 0L);
    }

    public void trackEvent(EventTrackable t) {
        fillCommon(t);
        send(t, 1, 0L);
    }

    private void fillCommon(Trackable t) {
        String userId = null;
        // The user id stays null when nobody is logged in or the session has no user, and
        // Trackable then leaves it out of the JSON.
        if (Session.isLoggedIn()) {
            User user = Session.getCurrentUser();
            if (user != null) {
                userId = user.getUsername();
            }
        }
        t.setTimestamp(System.currentTimeMillis());
        t.setClientId(this.clientId);
        t.setUserId(userId);
        t.setAppId(this.appId);
        t.setAppPackage(this.appPackage);
        t.setAppVersion(this.appVersion);
        t.setVisitCounter(this.visitCount);
        t.setUserLanguage(this.userLanguage);
        t.setScreenResolution(this.screenResolution);
    }

    /*package*/ void send(Trackable t, int attemptNumber, long delay) {
        Intent i = new Intent(TrackingReceiver.ACTION_REQUEST);
        // The type extra tells the receiver which subclass to rebuild; a record of any other
        // subclass gets no type and is dropped there as invalid.
        if (t instanceof ScreenViewTrackable) {
            i.putExtra("pw_type", "screen_view");
        } else if (t instanceof EventTrackable) {
            i.putExtra("pw_type", "event");
        }
        i.putExtra("pw_trackable", t.toJson().toString());
        i.putExtra("pw_attempt_number", attemptNumber);
        // A positive delay is counted from now in wall-clock time. An RTC alarm does not wake the
        // device, so if the device is asleep the alarm is delivered when it next wakes.
        if (delay > 0L) {
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCodes.incrementAndGet(), i, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pi);
        } else {
            context.sendBroadcast(i);
        }
    }

    private String randomHex(int numberOfChars) {
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        // Each character is one of the 16 hex digits, drawn from java.util.Random.
        for (int i = 0; i < numberOfChars; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

}
