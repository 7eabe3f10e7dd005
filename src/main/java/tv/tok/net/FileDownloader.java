/*
 * Downloads URLs to files on a small pool of worker threads and reports each outcome on the main
 * thread. enqueue() queues a DownloadTask under LOCK and starts the dispatcher thread or wakes it.
 * The dispatcher hands tasks out first in, first out to idle DownloadWorkers, with at most 4
 * running at once. Each worker writes to a temporary file, moves it into place and posts one
 * callback. After 3 seconds with nothing queued or running, the dispatcher stops every worker and
 * clears itself, so the next enqueue() starts a new one.
 */
package tv.tok.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import tv.tok.progress.ProgressListener;
import tv.tok.util.ContextTask;
import tv.tok.util.IoUtils;

public class FileDownloader {
    /**
     * Bound to the main looper, so every DownloadCallback method runs on the main thread whatever
     * thread finished the download.
     */
    private static final Handler MAIN_HANDLER = new Handler( Looper.getMainLooper() );

    /**
     * Guards tasks, workers, dispatchThread, lastActivity and activeCount, and is also the monitor
     * the dispatcher waits on for new work or a freed worker.
     */
    private static final Object LOCK = new Object();
    private static final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    private static final List<DownloadWorker> workers = new ArrayList<DownloadWorker>();
    private static Thread dispatchThread = null;
    /**
     * Set on each enqueue; the dispatcher measures its 3000 ms idle timeout from this value.
     */
    private static long lastActivity = 0;
    /**
     * Number of workers holding a task. The dispatcher increments it before handing out a task and
     * caps it at 4; a worker decrements it when its task ends.
     */
    private static int activeCount = 0;

    public static Cancelable download(@NonNull Context context, @NonNull String url, DownloadCallback callback) {
        return enqueue( context, url, null, null, callback );
    }

    public static Cancelable download(@NonNull Context context, @NonNull String url, File file, DownloadCallback callback) {
        return enqueue( context, url, file, null, callback );
    }

    /**
     * The whole registration runs under LOCK, so the dispatcher never sees a half-filled task or a
     * stale dispatchThread reference.
     */
    public static Cancelable enqueue(Context context, String url, File file, ProgressListener progress, DownloadCallback callback) {
        synchronized ( LOCK ) {
            DownloadTask task = new DownloadTask();
            task.context = context;
            task.url = url;
            task.file = file;
            task.progress = progress;
            task.callback = callback;

            Cancelable cancelable = new Cancelable() {
            };

            tasks.add( task );
            lastActivity = SystemClock.elapsedRealtime();

            // A null reference means no dispatcher is running, either never started or exited
            // after idling, so a new one is created; otherwise notify() ends its wait early.
            if ( dispatchThread == null ) {
                dispatchThread = new Thread( new DispatchThread( context, "Acme-HttpDownloader" ) );
                dispatchThread.start();
            } else {
                LOCK.notify();
            }

            return cancelable;
        }
    }

    /**
     * The outcome helpers post to the main thread and do nothing when the task has no callback.
     */
    private static void notifySuccess(final DownloadTask task, final File file) {
        if ( task.callback != null ) {
            MAIN_HANDLER.post( new Runnable() {
                @Override
                public void run() {
                    task.callback.onSuccess( task.url, file );
                }
            } );
        }
    }

    private static void notifyFailure(final DownloadTask task, final Exception ex) {
        if ( task.callback != null ) {
            MAIN_HANDLER.post( new Runnable() {
                @Override
                public void run() {
                    task.callback.onFailure( ex );
                }
            } );
        }
    }

    private static void notifyCancelled(final DownloadTask task) {
        if ( task.callback != null ) {
            MAIN_HANDLER.post( new Runnable() {
                @Override
                public void run() {
                    task.callback.onCancelled();
                }
            } );
        }
    }

    public interface Cancelable {
    }

    /**
     * onSuccess receives the requested URL and the final file: the caller's target if one was
     * given, otherwise the temporary file.
     */
    public interface DownloadCallback {
        abstract void onSuccess(String url, File file);

        abstract void onFailure(Exception ex);

        abstract void onCancelled();
    }

    private static class DownloadTask {
        Context context;
        String url;
        File file;
        ProgressListener progress;
        DownloadCallback callback;
    }

    /**
     * A null task means the worker is idle; the dispatcher sets it under LOCK and the worker
     * clears it under LOCK.
     */
    private static class DownloadWorker extends Thread {
        private DownloadTask task;
        private boolean cancelledFlag = false;
        private boolean stopped = false;

        @Override
        public void run() {
            while ( !stopped ) {
                File file = null;
                Exception ex = null;

                // Clears any pending interrupt status so a stale interrupt does not cut the next
                // wait() short.
                Thread.interrupted();

                synchronized ( this ) {
                    if ( task == null && !stopped ) {
                        try {
                            wait();
                        } catch ( InterruptedException ie ) { }
                    }

                    // Still no task after waking, as on a shutdown interrupt, so the loop goes
                    // back and checks stopped.
                    if ( task == null ) {
                        continue;
                    }
                }

                try {
                    if ( task.file != null ) {
                        File parentFile = task.file.getParentFile();
                        parentFile.mkdirs();
                        // The partial download goes in the target's own directory, named from the
                        // current millis and the thread id, so the renameTo() below only moves the
                        // file within that directory.
                        file = new File( parentFile, System.currentTimeMillis() + "-" + Thread.currentThread().getId() );
                    } else {
                        file = File.createTempFile( "download-", "" );
                    }

                    HttpClient.RequestOptions httpOptions = new HttpClient.RequestOptions();
                    httpOptions.useCache = false;
                    httpOptions.useNetwork = true;

                    HttpClient.Response response = HttpClient.fetchWithOptions(
                            task.context, task.url, httpOptions,
                            task.progress != null ? task.progress.subRange( 0, 99 ) : null
                    );

                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = response.getStream();
                        fos = new FileOutputStream( file );
                        IoUtils.copy( is, fos );
                    } finally {
                        IoUtils.closeQuietly( is );
                        IoUtils.closeQuietly( fos );

                    }

                    // A failed rename becomes an exception, so it is reported as a failure and the
                    // temporary file is deleted.
                    if ( task.file != null && !file.renameTo( task.file ) ) {
                        throw new IOException( "unable to rename file " + file.getAbsolutePath() + " to " + task.file.getAbsolutePath() );
                    }

                    if ( task.progress != null ) {
                        task.progress.setProgress( 100 );
                    }
                } catch ( Exception ie ) {
                    ex = ie;
                } finally {
                    // The outcome is chosen in order: cancelledFlag first, then an error, then
                    // success. Partial files are deleted only on cancel or failure.
                    synchronized ( LOCK ) {
                        if ( cancelledFlag ) {
                            notifyCancelled( task );
                            if ( file != null ) {
                                file.delete();
                            }
                        } else if ( ex != null ) {
                            notifyFailure( task, ex );
                            if ( file != null ) {
                                file.delete();
                            }
                        } else {
                            notifySuccess( task, task.file != null ? task.file : file );
                        }

                        // Clearing task marks this worker idle for the dispatcher's scan. The
                        // notify() wakes a dispatcher that is waiting because 4 downloads were
                        // active.
                        task = null;
                        activeCount--;
                        LOCK.notify();
                    }
                }
            }
        }
    }

    /**
     * Holds LOCK for its whole loop and releases it only inside LOCK.wait().
     */
    private static class DispatchThread extends ContextTask {
        private DispatchThread(Context context, String name) {
            super( context, name );
        }

        @Override
        public void execute() {
            synchronized ( LOCK ) {
                while ( true ) {
                    DownloadWorker worker = null;

                    // Waits at most 1 s; without it, a full pool or an empty queue would spin
                    // while holding the lock.
                    if ( activeCount == 4 || tasks.size() == 0 ) {
                        try {
                            LOCK.wait( 1000 );
                        } catch ( InterruptedException ex ) {
                            break;
                        }
                    }

                    if ( activeCount == 4 ) {
                        continue;
                    }

                    // Exits only when nothing is queued, nothing is running and 3000 ms have
                    // passed since the last enqueue. For example, with the last enqueue at 10000
                    // and now at 12500, the gap is 2500, so the loop waits again.
                    if ( tasks.size() == 0 ) {
                        if ( activeCount == 0 ) {
                            long now = SystemClock.elapsedRealtime();
                            if ( ( now - lastActivity ) >= 3000 ) {
                                break;
                            }
                        }
                        continue;
                    }

                    activeCount++;

                    // worker == null => start new worker
                    // worker != null => reuse existing
                    //
                    for ( DownloadWorker pool: workers ) {
                        if ( pool.task == null ) {
                            worker = pool;
                            break;
                        }
                    }

                    // A new worker gets its task before start(), so it skips its first wait(). A
                    // reused worker is given its task under its own monitor, and notify() ends its
                    // wait().
                    if ( worker == null ) {
                        worker = new DownloadWorker();
                        worker.task = tasks.remove( 0 );
                        worker.cancelledFlag = false;
                        workers.add( worker );
                        worker.start();
                    } else {
                        synchronized ( worker ) {
                            worker.task = tasks.remove( 0 );
                            worker.cancelledFlag = false;
                            worker.notify();
                        }
                    }
                }

                // cleanup everything if there's nothing going on for a few seconds
                //
                while ( workers.size() > 0 ) {
                    // Each worker gets stopped set and is interrupted so its wait() ends and its
                    // loop exits.
                    DownloadWorker worker = workers.remove( 0 );
                    worker.stopped = true;
                    worker.interrupt();
                }
                // Cleared under LOCK, so a later enqueue() sees null and starts a new dispatcher.
                dispatchThread = null;
            }
        }
    }
}
