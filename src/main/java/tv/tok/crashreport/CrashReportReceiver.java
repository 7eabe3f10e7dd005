/*
 * Turns retry broadcasts scheduled by CrashReportQueue back into queued uploads, after checking
 * that the embedded sender PendingIntent was created by this app's package.
 */
package tv.tok.crashreport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.tok.TokTvConfig;
import tv.tok.util.StringUtils;

/**
 * Internal {@link BroadcastReceiver} used to retry crash report uploads that failed.
 */
public class CrashReportReceiver extends BroadcastReceiver {

    public static final String crashReportAction = TokTvConfig.packageName + ".ACTION_TOKTV_CRASHREPORT_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isFromOwnPackage(context, intent)) {
            return;
        }
        String contents = intent.getStringExtra("cr_contents");
        // Empty or unparseable contents end the broadcast without enqueueing; a missing attempt
        // count defaults to 1.
        if (!StringUtils.isEmpty(contents)) {
            CrashReport report = new CrashReport();
            try {
                report.fromJson(contents);
            } catch(Throwable ex) {
                ex.printStackTrace();
                return;
            }
            int attempt = intent.getIntExtra("cr_attempt", 1);
            CrashReportQueue.enqueue(context, report, attempt);
        }
    }

    /**
     * getCreatorPackage reports the package that made the PendingIntent, not what the broadcaster
     * claims; a missing or wrong-typed extra, or any exception, counts as foreign.
     */
    private static boolean isFromOwnPackage(Context context, Intent intent) {
        try {
            PendingIntent sender = intent.getParcelableExtra("cr_sender");
            return sender != null && context.getPackageName().equals(sender.getCreatorPackage());
        } catch (Throwable ex) {
            return false;
        }
    }
}
