/*
 * Static entry point that a host app drives from its Application and Activity lifecycle callbacks.
 * onApplicationCreate must run first. It fills TokTvConfig with the language-adjusted context,
 * codename, version info, user agent, device id and feature flags derived from the device ABIs,
 * and it runs data migrations. It then starts content services through initContents if the content
 * provider has already attached; otherwise the provider triggers them later, and the
 * contentsStarted flag keeps them to one run. Overlays live in activityStates from
 * onActivityCreate to onActivityDestroy and receive resume, pause, back, result and configuration
 * events, while conference events are relayed to call listeners on the main thread.
 */
package tv.tok;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.FacebookSdk;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import tv.tok.analytics.GaReceiver;
import tv.tok.analytics.GaTracker;
import tv.tok.audio.SoundCache;
import tv.tok.audio.SoundManifest;
import tv.tok.chat.ChatManager2;
import tv.tok.conference.ConferenceManager;
import tv.tok.crashreport.CrashReporter;
import tv.tok.permission.PermissionHelper;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.startup.StartupTasks;
import tv.tok.tracking.Tracker;
import tv.tok.tracking.TrackingReceiver;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ColorUtils;
import tv.tok.util.HashUtils;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;

public class TokTv
{
    /**
     * Handler on the main looper; the notify methods post through it, so call listeners run on the
     * UI thread whichever thread reports the conference event.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set once by onApplicationCreate and never reset; it is the precondition checked by the
     * identity methods, onActivityCreate and initContents.
     */
    private static boolean initialized = false;
    /**
     * Keeps initContents to a single run, whether it is reached from onApplicationCreate or from
     * the content provider's attachInfo.
     */
    private static boolean contentsStarted = false;
    /**
     * Dispatch iterates this list while holding its own monitor, so other code that changes it
     * should hold the same lock to avoid concurrent modification during a dispatch.
     */
    private static final List<StartStopListener> callListeners = new ArrayList<StartStopListener>();

    public enum VerticalPosition
    {
        TOP,
        MIDDLE,
        BOTTOM
    }

    public enum HorizontalPosition
    {
        LEFT,
        CENTER,
        RIGHT
    }

    private static MatchInfoProvider matchInfoProvider = null;
    private static EventTracker eventTracker = null;
    private static LoginUiListener sdkListener;
    private static boolean enabled = true;
    private static boolean loggingEnabled = true;
    /**
     * One overlay per activity instance; an entry is added in onActivityCreate and stays until
     * onActivityDestroy removes it.
     */
    private static final HashMap<Activity, TokTvOverlay> activityStates = new HashMap<Activity, TokTvOverlay>();

    /**
     * The package-private getters below return these arrays themselves, not copies, so a write by
     * any caller is seen by all others.
     */
    private static final int[] firstPosition = {-1, -1, -1, -1};
    private static final int[] secondPosition = {-1, -1, -1, -1};
    private static final int[] thirdPosition = {0, 0};

    public static void setMatchInfoProvider(MatchInfoProvider provider) {
        matchInfoProvider = provider;
    }

    public static MatchInfoProvider getMatchInfoProvider() {
        return matchInfoProvider;
    }

    public static EventTracker getEventTracker() {
        return eventTracker;
    }

    public static void setUserIdentity(@NonNull String authService, @NonNull String authToken) {
        setUserIdentity(authService, authToken, null, null);
    }

    /**
     * Below Jelly Bean it returns silently before any check. Otherwise it throws
     * IllegalStateException before onApplicationCreate has run, and IllegalArgumentException for a
     * service other than email, facebook or access_token or for a null or empty token. Only then
     * does it hand off to TokTvEngine.startLogin.
     */
    public static void setUserIdentity(@NonNull String authService, @NonNull String authToken, String displayName, String avatarUrl) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        if (!initialized) {
            throw new IllegalStateException("Vidora SDK not inited; please call setUserIdentity after onApplicationCreate");
        }
        if (!"email".equals(authService) && !"facebook".equals(authService) && !"access_token".equals(authService)) {
            throw new IllegalArgumentException("invalid identity provider: " + authService);
        }
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("invalid token value (null or empty)");
        }

        TokTvEngine.getInstance().startLogin(authService, authToken, displayName, avatarUrl);
    }

    /**
     * Uses the same guards as setUserIdentity, without the token check, then asks the engine to
     * log out from the given service.
     */
    public static void clearUserIdentity(@NonNull String authService) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        if (!initialized) {
            throw new IllegalStateException("Vidora SDK not inited; please call clearUserIdentity after onApplicationCreate");
        }
        if (!"email".equals(authService) && !"facebook".equals(authService) && !"access_token".equals(authService)) {
            throw new IllegalArgumentException("invalid identity provider: " + authService);
        }
        TokTvEngine.getInstance().logoutUser(authService);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setSdkListener(LoginUiListener listener) {
        sdkListener = listener;
    }

    public static LoginUiListener getSdkListener() {
        return sdkListener;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    static int[] getFirstPosition() {
        return firstPosition;
    }

    static int[] getSecondPosition() {
        return secondPosition;
    }

    static int[] getThirdPosition() {
        return thirdPosition;
    }

    /**
     * Stores the push token in the SDK prefs, and a null or empty value removes the stored one.
     * The server is told about the token only once initialized is true; before that the value is
     * just saved.
     */
    public static void setDeviceToken(Context context, String deviceToken) {
        SharedPreferences prefs = TokTvConfig.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (StringUtils.isNotEmpty(deviceToken)) {
            editor.putString("toktv.gcm.device_token", deviceToken);
            if (initialized) {
                TokTvClient.getInstance().registerDeviceToken(deviceToken, null);
            }
        } else {
            editor.remove("toktv.gcm.device_token");
        }

        // apply writes to disk asynchronously, but the in-memory prefs change at once, so
        // getDeviceToken sees the new value immediately.
        editor.apply();
    }

    public static String getDeviceToken(Context context) {
        return TokTvConfig.getPrefs(context).getString("toktv.gcm.device_token", null);
    }

    public static boolean handlePushNotification(Context context, Intent push, int notificationIcon, String title, Class<? extends Activity> backDest) {
        // Returns false below Jelly Bean without looking at the intent; otherwise it returns
        // whatever GcmPushHandler.handle returns.
        return TokTvConfig.isJellyBeanOrLater() && GcmPushHandler.handle(context, push, notificationIcon, title, backDest);
    }

    public static Context wrapContext(Context context) {
        // After the first successful applyLanguage call, the cached TokTvConfig.appContext is
        // returned when set, so the argument may be ignored.
        return TokTvConfig.isJellyBeanOrLater() ? applyLanguage(context) : context;
    }

    public static void onApplicationCreate(Application app) {
        // The flag is set before any work, so a second call returns at once, and an exception
        // thrown midway still leaves the SDK marked initialized.
        if (!TokTvConfig.isJellyBeanOrLater() || initialized) {
            return;
        }

        initialized = true;

        // applyLanguage must run before buildAppCodename, which reads TokTvConfig.appContext. On
        // Android N and later applyLanguage stores its own configuration context there; otherwise
        // the next block stores this one.
        Context appContext = applyLanguage(app.getApplicationContext());
        Resources res = appContext.getResources();

        // store the application context for later
        if (TokTvConfig.appContext == null) {
            TokTvConfig.appContext = appContext;
        }

        // sanitized app codename
        TokTvConfig.appCodename = buildAppCodename();

        // Android package name
        TokTvConfig.packageName = appContext.getPackageName();

        // app version name and version code
        try {
            // Flags 0 asks only for basic package info; if the package is not found, the version
            // falls back to "NA" and code 0.
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(TokTvConfig.packageName, 0);
            TokTvConfig.appVersionName = pInfo.versionName;
            TokTvConfig.appVersionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            TokTvConfig.appVersionName = "NA";
            TokTvConfig.appVersionCode = 0;
        }

        // SDK version
        TokTvConfig.sdkVersion = "3.0.9";

        // SDK revision number
        TokTvConfig.sdkRevision = 52;

        // build the HTTP User-Agent string
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // On API 17 and later the static call gives the default agent without building a
                // WebView; any throwable skips the assignment so the WebView fallback below runs.
                // The result is the platform agent plus " codename/versionName", for example "...
                // MyApp/2.1".
                TokTvConfig.userAgent = WebSettings.getDefaultUserAgent(appContext)
                        + " " + TokTvConfig.appCodename + "/" + TokTvConfig.appVersionName;

            } catch (Throwable e) {
                // fall back to the WebView user agent below
            }
        }

        if (TokTvConfig.userAgent == null) {
            // Fallback for older APIs or a failed lookup; it builds a WebView only to read its
            // settings' agent string.
            WebView webView = new WebView(appContext);

            TokTvConfig.userAgent = webView.getSettings().getUserAgentString()
                    + " " + TokTvConfig.appCodename + "/" + TokTvConfig.appVersionName;
        }

        TokTvConfig.logTagPrefix = TokTvConfig.appCodename;
        TokTvConfig.chatLogTag = TokTvConfig.logTagPrefix + ".Chat";

        // persistent device id, created on first run
        SharedPreferences prefs = TokTvConfig.getPrefs(appContext);

        TokTvConfig.deviceId = prefs.getString("toktv_device_id", null);

        // On first launch the id is a hash of a random UUID; it is then stored and reused from
        // prefs on every later launch, until app data is cleared.
        if (TokTvConfig.deviceId == null) {
            String guid = UUID.randomUUID().toString();
            TokTvConfig.deviceId = HashUtils.hash(guid);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("toktv_device_id", TokTvConfig.deviceId);
            editor.apply();
        }

        // Debug switch read from a separate private "toktv_logging" prefs file. When it is on and
        // storage write permission is granted, a logcat process writes to a file named
        // codename_yyyy-MM-dd_HH.mm.ss.txt in a folder on external storage.
        final boolean saveLogcat = appContext.getSharedPreferences("toktv_logging", 0).getBoolean("saveLogcat", false);

        // optionally dump logcat to a file on external storage
        if (saveLogcat && PermissionHelper.hasPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File outDir = new File(Environment.getExternalStorageDirectory(), "Vidora Logs");
            outDir.mkdirs();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US);
            String dateStr = dateFormat.format(new Date());
            File outFile = new File(outDir, TokTvConfig.appCodename + "_" + dateStr + ".txt");

            try {
                // The process handle is not kept, so logcat runs on its own; a failure to start it
                // is only printed.
                Runtime.getRuntime().exec(new String[]{"logcat", "-f", outFile.getAbsolutePath()});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        CrashReporter.init(appContext);

        // geolocation opt-out flag
        TokTvConfig.geolocationOptOut = prefs.getBoolean("geolocation.optout", false);

        // forward conference events to the registered call listeners
        ConferenceManager.addListener(new ConferenceManager.EmptyConferenceListener() {
            @Override
            public void onConferenceUpdated(boolean remote, User[] updated) {
                // Every conference update, local or remote, is reported as a call start, so
                // listeners may get onStart several times during one call.
                TokTv.notifyCallStarted();
            }

            @Override
            public void onMediaStopped() {
                TokTv.notifyCallEnded();
            }
        }, false);

        // check if we need to migrate data from an older revision of the SDK
        final int prevVersion = prefs.getInt("toktv_sdk_revision", 0);
        // A stored revision of 0 means none was recorded, so nothing is migrated and the current
        // revision is just saved. A lower nonzero value runs migrateFromRevision first. For
        // example, a stored 30 runs only the step for revisions below 39 and then saves 52. A
        // stored value equal to or above the current one leaves prefs untouched.
        boolean shouldUpdateRevision = false;

        if (prevVersion == 0) {
            shouldUpdateRevision = true;
        } else if (prevVersion < TokTvConfig.sdkRevision) {
            migrateFromRevision(appContext, prevVersion);
            shouldUpdateRevision = true;
        }

        if (shouldUpdateRevision) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("toktv_sdk_revision", TokTvConfig.sdkRevision);
            editor.apply();
        }

        String[] deviceAbis;

        // SUPPORTED_ABIS, available from Lollipop, lists ABIs in the device's order of preference;
        // older devices expose only the primary CPU_ABI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            deviceAbis = Build.SUPPORTED_ABIS;
        } else {
            deviceAbis = new String[] {Build.CPU_ABI};
        }

        String[] supportedAbis = res.getStringArray(R.array.toktv_supported_abis);

        // Space-separated list in a string resource, split on runs of whitespace; an empty
        // resource means nothing is removed.
        String removedAbisStr = res.getString(R.string.toktv_removed_abis);
        String[] removedAbis;

        if (!StringUtils.isEmpty(removedAbisStr)) {
            removedAbis = removedAbisStr.split("\\s+");
        } else {
            removedAbis = new String[0];
        }

        String bestAbi = null;

        // Picks the first device ABI, in device preference order, that is in the supported list
        // and not in the removed list. Example: device [arm64-v8a, armeabi-v7a], both supported,
        // removed "arm64-v8a", gives armeabi-v7a. If none qualifies, bestAbi stays null.
        search:
        for (String deviceAbi : deviceAbis) {
            boolean isSupported = false;

            for (String supportedAbi : supportedAbis) {
                if (supportedAbi.equals(deviceAbi)) {
                    // ABI is supported

                    boolean isRemoved = false;

                    for (String removedAbi : removedAbis) {
                        if (removedAbi.equals(deviceAbi)) {
                            // ABI is disabled in the SDK
                            isRemoved = true;
                            break;
                        }
                    }

                    if (!isRemoved) {
                        isSupported = true;
                        break;
                    }
                }
            }

            if (isSupported) {
                bestAbi = deviceAbi;
                break search;
            }
        }

        // Calls and microphone depend only on finding such an ABI, and both are turned off when
        // none is found.
        if (bestAbi != null) {
            TokTvConfig.callsEnabled = true;
            TokTvConfig.micEnabled = true;
        } else {
            TokTvConfig.callsEnabled = false;
            TokTvConfig.micEnabled = false;
        }

        // requires a supported ABI and Lollipop or later
        TokTvConfig.videoEnabled = TokTvConfig.callsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        try {
            // Reflective probe. If the class cannot be loaded, the catch turns off Facebook
            // features instead of initializing the SDK, and initialization runs only if it has not
            // already been done.
            Class.forName("com.facebook.FacebookSdk");

            TokTvConfig.facebookEnabled = true;

            TokTvConfig.logDebug(TokTvConfig.logTagPrefix, "Facebook SDK available, going to initialize it...");

            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(appContext);
            }

        } catch (ClassNotFoundException e) {
            TokTvConfig.facebookEnabled = false;

            TokTvConfig.logDebug(TokTvConfig.logTagPrefix, "Facebook SDK not available, all Facebook releated features will be deactivated");
        }

        // The provider may attach before or after this point. If it attached first, contents start
        // here; otherwise its attachInfo starts them, and contentsStarted prevents a second run.
        if (TokTvContentProvider.initialized) {
            // Content provider already attached, start content-related services
            initContents(appContext);
        }
    }

    static void initContents(Context context) {
        // Returns unless onApplicationCreate has run, and runs at most once. Steps run in a fixed
        // order: analytics and tracking, then microphone and sound cache, then temp directory
        // cleanup, startup tasks, user and session state, and sound manifest. The client singleton
        // is created before the receivers are registered and before daily analytics, chat and
        // recent-list calls.
        if (!initialized || contentsStarted) {
            return;
        }

        contentsStarted = true;

        GaTracker.initialize(context);
        Tracker.init(context);

        MicManager.getInstance().initialize(context);
        SoundCache.clearStale(context);

        // Reset the SDK temporary download directory
        final File tempDir = TokTvConfig.getTempDir(context, false);
        // Downloads left in the temp directory by an earlier process are removed at each start.
        IoUtils.deleteRecursively(tempDir);

        StartupTasks.init(context);
        UserManager.initPictureCache(context);
        UserManager.resetOnlineStatus(context);
        Session.restoreSession(context);
        SoundManifest.init(context);

        TokTvClient.setInstance(new TokTvClient(context));

        // register the broadcast receivers
        GaReceiver gaReceiver = new GaReceiver();
        TrackingReceiver trackedEventReceiver = new TrackingReceiver();

        // Both receivers are registered on the context passed in, which is either the provider's
        // context or the language-adjusted application context.
        context.registerReceiver(gaReceiver, new IntentFilter(GaReceiver.actionName));
        context.registerReceiver(trackedEventReceiver, new IntentFilter(TrackingReceiver.ACTION_REQUEST));

        Analytics.sendDailyInit(context);

        ChatManager2.failWipMessages(context);

        RecentListManager.init(context);
    }

    public static void onApplicationTerminate(Application app) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        // Only the temp download directory is cleared here; the base context is used rather than
        // the language-adjusted one.
        final Context context = app.getBaseContext();

        // delete anything in the SDK temporary download directory
        final File tempDir = TokTvConfig.getTempDir(context, false);
        IoUtils.deleteRecursively(tempDir);
    }

    /**
     * Resolves the language once and caches it in TokTvConfig.language; later calls return the
     * cached context. It uses a saved "app.language" that is in the supported list, else the
     * device language if supported, else the first supported entry. Example: supported [en, it],
     * saved "fr", device "it" gives "it"; saved "it" on an English device applies an Italian
     * locale.
     */
    private static Context applyLanguage(Context appContext) {
        if (TokTvConfig.language != null) {
            return TokTvConfig.appContext != null ? TokTvConfig.appContext : appContext;
        }

        final Resources res = appContext.getResources();
        final String[] supportedLanguages = res.getStringArray(R.array.toktv_supported_languages);
        final String savedLanguage = TokTvConfig.getPrefs(appContext).getString("app.language", null);
        boolean isLanguageSaved = false;

        // check if we have a preference set, and use that first
        for (String language : supportedLanguages) {
            if (language.equals(savedLanguage)) {
                isLanguageSaved = true;
                break;
            }
        }

        final Configuration configuration = res.getConfiguration();
        final String deviceLanguage = ColorUtils.getLocale(configuration).getLanguage();
        boolean isSystemLanguageSupported = false;

        for (String language : supportedLanguages) {
            if (language.equals(deviceLanguage)) {
                isSystemLanguageSupported = true;
                break;
            }
        }

        // Only a saved language that differs from the device language changes the locale; a
        // matching one just records the language.
        if (isLanguageSaved) {
            if (!savedLanguage.equals(deviceLanguage)) {
                // Keeps the current default country, so saved "it" with default country US gives
                // it_US; it also changes the process-wide default Locale.
                final Locale locale = new Locale(savedLanguage, Locale.getDefault().getCountry());
                Locale.setDefault(locale);
                ColorUtils.setLocale(configuration, locale);

                // On Android N and later a new configuration context carries the locale; it is
                // cached as the app context and returned. Older versions update the shared
                // Resources in place and return the original context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final Configuration conf = res.getConfiguration();
                    conf.setLocale(locale);
                    TokTvConfig.appContext = appContext.createConfigurationContext(conf);
                    appContext = TokTvConfig.appContext;
                    TokTvConfig.language = savedLanguage;
                    return appContext;
                } else {
                    res.updateConfiguration(configuration, res.getDisplayMetrics());
                }
            }

            TokTvConfig.language = savedLanguage;

        } else if (isSystemLanguageSupported) {
            TokTvConfig.language = deviceLanguage;

        } else {
            TokTvConfig.language = supportedLanguages[0];
        }

        return appContext;
    }

    private static String buildAppCodename() {
        // Keeps only ASCII letters and digits from the codename resource, so "My App-2" becomes
        // "MyApp2". It throws when nothing remains, and it needs TokTvConfig.appContext to be set
        // already.
        String appCodename = TokTvConfig.appContext.getString(R.string.toktv_app_codename);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < appCodename.length(); i++) {
            char c = appCodename.charAt(i);

            if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(c) != -1) {
                sb.append(c);
            }
        }

        if (sb.length() == 0) {
            throw new RuntimeException("Invalid Vidora App Codename, please use alphabet " + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        }

        return sb.toString();
    }

    public static void onActivityCreate(Activity context, Bundle savedInstanceState) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        // Throws if the SDK was not initialized. A second call for the same activity replaces its
        // stored overlay without stopping the old one.
        if (!initialized) {
            throw new RuntimeException("TokTv framework not inited. Please call TokTv.onApplicationCreate(this) in your Application.onCreate() method.");
        }

        TokTvOverlay dialog = new TokTvOverlay(context);
        activityStates.put(context, dialog);
    }

    public static void onActivityResume(Activity activity) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        // Resuming one activity starts tracking on its overlay and defers visibility updates on
        // the overlays of all other registered activities.
        for (Activity entry : activityStates.keySet()) {
            TokTvOverlay dialog = activityStates.get(entry);

            if (entry == activity) {
                dialog.startTracking();
            } else {
                dialog.deferVisibilityUpdate();
            }
        }
    }

    public static void onActivityPause(Activity activity) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        TokTvOverlay dialog = activityStates.get(activity);

        if (dialog != null) {
            dialog.stopTracking();
        }
    }

    public static void onActivityDestroy(Activity activity) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        // Removing the entry drops the map's reference to the activity before the overlay's onStop
        // runs.
        TokTvOverlay dialog = activityStates.remove(activity);

        if (dialog != null) {
            dialog.onStop();
        }
    }

    public static boolean onActivityBackPressed(Activity activity) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return false;
        }

        TokTvOverlay dialog = activityStates.get(activity);
        // True only when the activity has an overlay and collapseIfExpanded returns true; an
        // activity without an overlay gets false.
        return dialog != null && dialog.collapseIfExpanded();
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent result) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return false;
        }

        TokTvOverlay dialog = activityStates.get(activity);
        // True only when the activity has an overlay and that overlay handled the result.
        return dialog != null && dialog.handleActivityResult(requestCode, resultCode, result);
    }

    public static void onActivityConfigurationChanged(Activity activity, Configuration conf) {
        if (!TokTvConfig.isJellyBeanOrLater()) {
            return;
        }

        TokTvOverlay dialog = activityStates.get(activity);

        if (dialog != null) {
            dialog.onConfigurationChanged(conf);
        }
    }

    private static void notifyCallStarted() {
        // The dispatch is posted, so it runs later on the main thread; an exception in one
        // listener is logged and the remaining listeners still run.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callListeners) {
                    for (final StartStopListener listener : callListeners) {
                        try {
                            listener.onStart();
                        } catch (Throwable e) {
                            Log.e(TokTvConfig.logTagPrefix, "Unhandled exception in registered call listener", e);
                        }
                    }
                }
            }
        });
    }

    private static void notifyCallEnded() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callListeners) {
                    for (final StartStopListener listener : callListeners) {
                        try {
                            listener.onStop();
                        } catch (Throwable e) {
                            Log.e(TokTvConfig.logTagPrefix, "Unhandled exception in registered call listener", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * The checks are separate ifs, not else-if, so a revision below 12 runs both steps. Below 12,
     * a Facebook token under the old user-pref key moves to "fb.token" and the session provider
     * becomes facebook, but only when a session exists. Below 39, the current environment's cached
     * avatar directory is deleted.
     */
    private static void migrateFromRevision(Context context, int prevVersion) {
        if (prevVersion < 12) {
            Account account = Session.getSession();

            if (account != null) {
                SharedPreferences prefs = TokTvConfig.getUserPrefs(context);
                final String fbToken = prefs.getString("toktv.injectedFacebookAuthToken", null);

                if (!StringUtils.isEmpty(fbToken)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("toktv.injectedFacebookAuthToken");
                    editor.putString("fb.token", fbToken);
                    editor.apply();

                    Session.updateProvider(context, account, "facebook");
                }
            }
        }

        if (prevVersion < 39) {
            // clear the cached avatars
            TokTvEnvironment env = TokTvEnvironment.getInstance(context);
            IoUtils.deleteRecursively(new File(context.getCacheDir(), env.getEnvironmentName() + "/toktv-avatars"));
        }
    }
}
