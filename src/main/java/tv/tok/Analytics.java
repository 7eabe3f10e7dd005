package tv.tok;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.tok.analytics.GaEventHit;
import tv.tok.analytics.GaScreenHit;
import tv.tok.analytics.GaTracker;
import tv.tok.tracking.EventTrackable;
import tv.tok.tracking.ScreenViewTrackable;
import tv.tok.tracking.Tracker;

/**
 * The SDK's events and screens, sent to both pipelines: Google Analytics (GaTracker) and the
 * tracking server (Tracker). Both are set up in TokTv.initContents; before that nothing is sent.
 */
public class Analytics {

    public static void track(Context context, String category, String action, String label) {
        track(context, category, action, label, (Long) null);
    }

    public static void track(Context context, String category, String action, String label, Long value) {
        GaTracker ga = GaTracker.getInstance();
        if (ga != null) {
            ga.trackEvent(new GaEventHit(category, action, label, value));
        }
        trackOnly(category, action, label, value);
    }

    /**
     * An event for the tracking server alone (advertising, web pages), unless toAnalytics is set.
     */
    public static void track(Context context, String category, String action, String label, boolean toAnalytics) {
        track(context, category, action, label, null, toAnalytics);
    }

    public static void track(Context context, String category, String action, String label, long value, boolean toAnalytics) {
        track(context, category, action, label, Long.valueOf(value), toAnalytics);
    }

    private static void track(Context context, String category, String action, String label, Long value, boolean toAnalytics) {
        if (toAnalytics) {
            track(context, category, action, label, value);
        } else {
            trackOnly(category, action, label, value);
        }
    }

    public static void trackScreen(Context context, String screenName) {
        GaTracker ga = GaTracker.getInstance();
        if (ga != null) {
            ga.trackScreen(new GaScreenHit(screenName));
        }
        Tracker tracker = Tracker.getInstance();
        if (tracker != null) {
            tracker.trackScreenView(new ScreenViewTrackable(screenName));
        }
    }

    /**
     * The first start of each day sends an "App"/"Daily Init" event.
     */
    public static void sendDailyInit(Context context) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(TokTvConfig.getPrefs(context).getString("analytics.dailyInit", null))) {
            TokTvConfig.getPrefs(context).edit().putString("analytics.dailyInit", today).apply();
            track(context, "App", "Daily Init", TokTvConfig.packageName);
        }
    }

    private static void trackOnly(String category, String action, String label, Long value) {
        Tracker tracker = Tracker.getInstance();
        if (tracker != null) {
            tracker.trackEvent(new EventTrackable(category, action, label, value));
        }
    }
}
