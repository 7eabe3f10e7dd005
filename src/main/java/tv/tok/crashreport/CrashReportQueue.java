/*
 * Uploads crash reports one at a time on a background thread and reschedules failed ones. enqueue
 * appends to a shared static list and starts a worker thread when the add leaves exactly one
 * entry. The worker repeatedly takes the oldest entry under the list lock, uploads it outside the
 * lock, and exits once the list is empty. A failed upload below the configured attempt limit is
 * handed to AlarmManager as a delayed broadcast, which CrashReportReceiver turns back into an
 * enqueue call with the next attempt number.
 */
package tv.tok.crashreport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.util.ContextTask;

/**
 * Queue to handle sending crash reports.
 */
public class CrashReportQueue {

    /** Reports pending upload; access is synchronized on the list itself. */
    private final static List<PendingReport> pendingReports = new ArrayList<>();

    /** Request codes that keep each retry alarm's PendingIntent separate. */
    private final static AtomicInteger retryRequestCode = new AtomicInteger((int) SystemClock.elapsedRealtime());

    /**
     * Enqueues a report for upload.
     */
    public static void enqueue(Context context, CrashReport report, int attempt) {
        synchronized (pendingReports) {
            PendingReport pendingReport = new PendingReport();
            pendingReport.report = report;
            pendingReport.attempt = attempt;
            pendingReports.add(pendingReport);
            if (pendingReports.size() == 1) {
                new Thread(new ContextTask(context, "TOK.tv-CrashReporter") {
                    @Override
                    protected void execute() {
                        drainQueue(context);
                    }
                }).start();
            }
        }
    }

    public static void enqueue(Context context, CrashReport report) {
        enqueue(context, report, 1);
    }

    private static void drainQueue(Context context) {
        // Fetch CR parameters from app resources
        Resources resources = context.getResources();
        int maxRetryOnFailureAttempts = resources.getInteger(R.integer.toktv_cr_maxRetryOnFailureAttempts);
        // The retry delay is added to elapsedRealtime, so the resource value is in milliseconds.
        long retryOnFailureDelay = resources.getInteger(R.integer.toktv_cr_retryOnFailureDelay);

        // Continue to send reports
        while (true) {
            PendingReport pendingReport;
            synchronized (pendingReports) {
                if (pendingReports.size() <= 0) {
                    return;
                }
                pendingReport = pendingReports.remove(0);
            }
            try {
                // Uploading outside the synchronized block lets enqueue add entries while a slow
                // request is in flight.
                CrashReportUploader.upload(context, pendingReport.report);
            } catch (Exception ex) {
                Log.e(TokTvConfig.logTagPrefix + ".CrashReporter", "unable to send crash report", ex);
                // With a limit of 3, attempts 1 and 2 schedule attempts 2 and 3, and a failure on
                // attempt 3 drops the report after logging.
                if (pendingReport.attempt < maxRetryOnFailureAttempts) {
                    scheduleRetry(context, pendingReport.report, pendingReport.attempt + 1, retryOnFailureDelay);
                }
            }
        }
    }

    private static void scheduleRetry(Context context, CrashReport report, int attempt, long retryOnFailureDelay) {
        Intent intent = new Intent(CrashReportReceiver.crashReportAction);
        intent.putExtra("cr_contents", report.toJson());
        intent.putExtra("cr_attempt", attempt);
        // An empty PendingIntent created by this package rides along so the receiver can confirm
        // the broadcast's origin.
        intent.putExtra("cr_sender", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, retryRequestCode.incrementAndGet(), intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME alarms do not wake the device, so a retry that falls due during sleep
        // fires once the device wakes.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + retryOnFailureDelay,
                pendingIntent);
    }

    private static class PendingReport {
        public CrashReport report;
        public int attempt;
    }

}
