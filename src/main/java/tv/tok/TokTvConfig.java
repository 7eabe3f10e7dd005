package tv.tok;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * The SDK's static state, filled by TokTv.onApplicationCreate.
 */
public class TokTvConfig {

    public static Context appContext;
    public static String logTagPrefix = "TokTv";
    public static String chatLogTag = "TokTv.Chat";

    /** the sanitized app codename */
    public static String appCodename;
    /** the Android package name */
    public static String packageName;
    /** the app's versionName */
    public static String appVersionName;
    /** the app's versionCode */
    public static int appVersionCode;
    /** the SDK version */
    public static String sdkVersion;
    /** the SDK revision */
    public static int sdkRevision;
    /** the HTTP User-Agent */
    public static String userAgent;
    /** the hashed device id */
    public static String deviceId;
    /** the UI language */
    public static String language;
    /** the geolocation opt-out flag */
    public static boolean geolocationOptOut;
    /** the device ABI is supported (calls) */
    public static boolean callsEnabled;
    public static boolean micEnabled;
    /** a supported ABI on Lollipop or later (video) */
    public static boolean videoEnabled;
    /** the Facebook SDK is present */
    public static boolean facebookEnabled;
    /** the geolocation report URL */
    public static String geolocationServerUrl;
    public static boolean notificationsEnabled;
    public static boolean groupChatEnabled;

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logDebug(String tag, String message, Throwable error) {
        Log.d(tag, message, error);
    }

    /**
     * Device-wide SDK settings: device id, language, orientation, push token.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("toktv", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user's session and settings.
     */
    public static SharedPreferences getUserPrefs(Context context) {
        return context.getSharedPreferences("toktv_user", Context.MODE_PRIVATE);
    }

    /**
     * The SDK's download directory in the app cache; emptied at every start.
     */
    public static File getTempDir(Context context, boolean create) {
        File dir = new File(context.getCacheDir(), "toktv-tmp");
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The app's folder in the shared Pictures directory, where chat pictures and group photos go.
     */
    public static File getPicturesDir(boolean create) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appCodename);
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A locale from a language tag such as "es", "zh-CN" or "zh_CN".
     */
    public static Locale toLocale(String language) {
        String[] parts = language.split("[-_]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
