/*
 * Captures uncaught exceptions that involve app code, saves them as JSON files and uploads them on
 * a later start. init must run before any crash handling, since it stores the Context that the
 * report directory lookup needs. On its first call it reads the enabled flag, registers the retry
 * receiver and turns every saved file into a queued upload. Whenever enabled, each init call makes
 * uncaughtHandler the default handler, keeping the previous default in a list that the handler
 * forwards to after writing the report.
 */
package tv.tok.crashreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.session.Session;
import tv.tok.util.IoUtils;
import tv.tok.user.User;

/**
 * Custom crash reporting facility.
 */
public class CrashReporter {

    /** List of prefixes to consider part of the app when collecting a crash report. */
    private static final String[] packagePrefixes = new String[]{
            "tv.tok.",
            "org.webrtc."
    };

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static final List<Thread.UncaughtExceptionHandler> uncaughtHandlers = new ArrayList<>();
    private static boolean initialized = false;
    private static boolean enabled = false;

    /**
     * Marks threads already inside uncaughtHandler so a nested call on the same thread, such as a
     * chained handler calling the default handler again, returns instead of recursing.
     */
    private static final ThreadLocal<Boolean> handling = new ThreadLocal<>();

    private static final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (Boolean.TRUE.equals(handling.get())) {
                return;
            }
            handling.set(Boolean.TRUE);
            try {
                // Exceptions with no app class anywhere in their chain skip the report but still
                // reach every chained handler in the order they were added.
                if (containsAppException(e)) {
                    saveReport(e);
                }
                for (Thread.UncaughtExceptionHandler handler : uncaughtHandlers) {
                    handler.uncaughtException(t, e);
                }
            } finally {
                handling.remove();
            }
        }
    };

    public static void init(Context c) {
        if (!initialized) {
            context = c;
            initialized = true;
            enabled = context.getResources().getBoolean(R.bool.toktv_cr_enabled);
            if (enabled) {
                // Register the retry broadcast receiver
                Context applicationContext = context;
                applicationContext.registerReceiver(new CrashReportReceiver(), new IntentFilter(CrashReportReceiver.crashReportAction));

                // Send any pending reports
                File crashReportDirectory = getReportDirectory();
                File[] pendingReportFiles = crashReportDirectory.listFiles();
                if (pendingReportFiles != null && pendingReportFiles.length > 0) {
                    String sdkVersion = getSdkVersionLabel();
                    for (File pendingReportFile : pendingReportFiles) {
                        CrashReport pendingReport = new CrashReport();
                        try {
                            pendingReport.fromJson(IoUtils.readString(pendingReportFile));
                        } catch (Throwable ex) {
                            Log.e(TokTvConfig.logTagPrefix + ".CrashReporter", "unexpected error while loading report", ex);
                            continue;
                        } finally {
                            // Each file is deleted whether or not it parsed, so a corrupt report
                            // is never retried.
                            pendingReportFile.delete();
                        }
                        // Reports written by another SDK build are dropped; only an exact match of
                        // version and revision label is uploaded.
                        if (sdkVersion.equals(pendingReport.getSdkVersion())) {
                            CrashReportQueue.enqueue(context, pendingReport);
                        }
                    }
                }
            }
        }
        if (enabled) {
            Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Skipping our own handler keeps it out of the chained list, where it would call
            // itself; contains stops a repeat init from adding the same previous handler twice.
            if (defaultHandler != uncaughtHandler) {
                if (defaultHandler != null && !uncaughtHandlers.contains(defaultHandler)) {
                    uncaughtHandlers.add(defaultHandler);
                }
                Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
            }
        }
    }

    /**
     * Checks the exception's class, then each stack frame, then recurses into the cause chain;
     * suppressed exceptions are not inspected.
     */
    private static boolean containsAppException(Throwable ex) {
        if (isAppClassName(ex.getClass().getName())) {
            return true;
        }
        StackTraceElement[] stackTrace = ex.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            for (StackTraceElement elem : stackTrace) {
                if (isAppClassName(elem.getClassName())) {
                    return true;
                }
            }
        }
        Throwable cause = ex.getCause();
        return (cause != null && containsAppException(cause));
    }

    private static boolean isAppClassName(String className) {
        for (String packagePrefix : packagePrefixes) {
            if (className.startsWith(packagePrefix)) {
                return true;
            }
        }
        return false;
    }

    private static void saveReport(Throwable ex) {
        final long epoch = System.currentTimeMillis();
        File file;
        // Picks the first unused name with suffix 1, 2 and so on, e.g. with 123-1 on disk the next
        // file at millisecond 123 is 123-2.
        for (int i = 0;; i++) {
            file = new File(getReportDirectory(), epoch + "-" + (i+1));
            if (!file.exists()) break;
        }

        CrashReport report = new CrashReport();
        report.setAppId(TokTvConfig.packageName);
        report.setAppVersion(getAppVersionLabel());
        report.setDeviceBrand(Build.BRAND);
        report.setDeviceModel(Build.MODEL);
        report.setOsName("Android");
        report.setOsVersion(Build.VERSION.RELEASE);
        report.setSdkVersion(getSdkVersionLabel());
        report.setStackTrace(Log.getStackTraceString(ex));
        report.setTimestamp(System.currentTimeMillis());

        // The user's name is attached only with a logged-in session that returns a user.
        if (Session.isLoggedIn()) {
            User user = Session.getCurrentUser();
            if (user != null) {
                report.setUser(user.getUsername());
            }
        }

        // Write failures are logged and the report is lost; the crash itself still goes to the
        // chained handlers.
        try {
            IoUtils.writeString(report.toJson(), file);
        } catch(Throwable ex2) {
            Log.e(TokTvConfig.logTagPrefix + ".CrashReporter", "unexpected error while saving report", ex2);
        }
    }

    private static File getReportDirectory() {
        File externalFilesDir = context.getExternalFilesDir(null);
        File crashReportDirectory = new File(externalFilesDir, ".toktv-crashreporter");
        // mkdir's result is ignored; a directory that could not be made shows up later as a null
        // listFiles result, which init treats as no saved reports.
        if (!crashReportDirectory.exists()) {
            crashReportDirectory.mkdir();
        }
        return crashReportDirectory;
    }

    private static String getAppVersionLabel() {
        return TokTvConfig.appVersionName + " (" + TokTvConfig.appVersionCode + ")";
    }

    private static String getSdkVersionLabel() {
        return TokTvConfig.sdkVersion + " (" + TokTvConfig.sdkRevision + ")";
    }
}
