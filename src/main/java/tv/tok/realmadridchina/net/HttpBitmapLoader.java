/*
 * Loads bitmaps through HttpClient, downsampling them when size bounds are given. It keeps them in
 * a reference-counted in-memory cache keyed by URL and bounds, and hands them to callbacks on the
 * handler's looper thread. load returns a cached bitmap at once, or queues a Task that later
 * requests for the same URL join. Up to two QueueWorker threads download with a one-day cache age.
 * A task that yields no bitmap moves to a second queue, where up to three BatchWorker threads
 * retry with entries up to fifteen days old and report failure if that also fails. Each delivered
 * bitmap carries one reference, which the receiver returns through release. Expired unreferenced
 * entries are recycled by a CacheCleaner thread. Locks are always taken queue first, then task.
 */
package tv.tok.realmadridchina.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tv.tok.realmadridchina.util.IoUtils;

public class HttpBitmapLoader {
    /**
     * First-pass tasks. This list is also the monitor that guards it and that enqueue and the
     * workers use for wait and notifyAll.
     */
    private static final List<Task> queue = new ArrayList<>();
    /**
     * Worker slots. A slot is null until enqueue starts a thread in it, and it becomes null again
     * when that thread's loop breaks after an interrupt while idle.
     */
    private static final QueueWorker[] workers = new QueueWorker[2];
    private static final BatchWorker[] batchWorkers = new BatchWorker[3];
    // second pass for tasks whose first download produced no bitmap
    private static final List<Task> batchQueue = new ArrayList<>();
    /**
     * Maps a key from buildKey to its entry. Every read and write happens while holding this map's
     * monitor.
     */
    private static final Map<String, CacheEntry> cache = new HashMap<>();
    /**
     * Created at class initialization, so posted callbacks run on the looper of whichever thread
     * first initialized this class.
     */
    private static final Handler handler = new Handler();
    /**
     * At most one cleaner runs. release starts one only while this is null, and the cleaner sets
     * it back to null when it stops.
     */
    private static Thread cleaner = null;
    // workers pause until this time after running out of memory
    private static long pauseUntil = 0;

    /**
     * On a cache hit, the reference count rises, the callback runs synchronously on the caller's
     * thread, and null is returned, so callers must allow for a null Request. On a miss, the
     * returned Request can cancel the queued task. For example, load(url, 200, 0) hits only an
     * entry stored under a key ending in "&mw=200".
     */
    public static Request load(Context context, String url, int maxWidth, int maxHeight, BitmapCallback callback) {
        Bitmap bitmap = null;
        synchronized (cache) {
            CacheEntry entry = cache.get(buildKey(url, maxWidth, maxHeight));
            if (entry != null) {
                entry.refCount++;
                bitmap = entry.bitmap;
            }
        }
        // The callback runs outside the cache lock, so it can call release or load without
        // blocking on itself.
        if (bitmap != null) {
            callback.onLoaded(url, bitmap);
            return null;
        }
        return enqueue(context, url, maxWidth, maxHeight, callback);
    }

    /**
     * Finds the entry by bitmap identity with a linear scan. A bitmap not in the cache, or already
     * at zero references, is ignored. When the count drops to zero, the entry becomes removable
     * 2500 ms later. A load in that window raises the count again, and the cleaner then skips the
     * entry.
     */
    public static void release(Bitmap bitmap) {
        synchronized (cache) {
            for (Map.Entry<String, CacheEntry> x : cache.entrySet()) {
                CacheEntry entry = x.getValue();
                if (entry.bitmap == bitmap) {
                    if (entry.refCount > 0 && --entry.refCount == 0) {
                        entry.expiresAt = SystemClock.elapsedRealtime() + 2500L;
                        if (cleaner == null) {
                            cleaner = new CacheCleaner();
                            cleaner.start();
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs entirely under the queue lock. A pending task with the same URL takes the new request
     * and callback. Only the URL is compared, not the size bounds.
     */
    private static Request enqueue(Context context, String url, int maxWidth, int maxHeight, BitmapCallback callback) {
        synchronized (queue) {
            Iterator<Task> it = queue.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (url.equals(task.url)) {
                    Request request = new Request(task, callback);
                    task.requestCount++;
                    task.requests.add(request);
                    task.callbacks.add(callback);
                    return request;
                }
            }

            Task task2 = new Task();
            Request request2 = new Request(task2, callback);
            task2.context = context;
            task2.url = url;
            task2.maxWidth = maxWidth;
            task2.maxHeight = maxHeight;
            task2.requests = new ArrayList<>();
            task2.callbacks = new ArrayList<>();
            task2.requestCount = 1;
            task2.requests.add(request2);
            task2.callbacks.add(callback);
            task2.queue = queue;
            task2.running = false;
            task2.worker = null;
            task2.retries = 0;
            queue.add(task2);
            // notifyAll wakes idle workers waiting on the queue. Each call then starts at most one
            // new worker in the first free slot, so no more than two run at once.
            queue.notifyAll();
            for (int i = 0; i < workers.length; i++) {
                if (workers[i] == null) {
                    int index = i;
                    workers[index] = new QueueWorker(index);
                    workers[index].start();
                    return request2;
                }
            }
            return request2;
        }
    }

    /**
     * Receives the requests and callbacks of a task whose first pass produced no bitmap. It merges
     * them into a pending batch task with the same URL, or else creates one. No Request objects
     * are created here: the existing handles are retargeted.
     */
    private static void enqueueBatch(Context context, String url, int maxWidth, int maxHeight, List<Request> requests, List<BitmapCallback> callbacks) {
        synchronized (batchQueue) {
            Iterator<Task> it = batchQueue.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (url.equals(task.url)) {
                    task.requestCount += requests.size();
                    task.requests.addAll(requests);
                    task.callbacks.addAll(callbacks);
                    // the requests now belong to this task, so their cancel reaches it
                    for (Request request : requests) synchronized (request) { request.task = task; }
                    return;
                }
            }

            Task task2 = new Task();
            task2.context = context;
            task2.url = url;
            task2.maxWidth = maxWidth;
            task2.maxHeight = maxHeight;
            task2.requests = new ArrayList<>();
            task2.callbacks = new ArrayList<>();
            task2.requestCount = requests.size();
            task2.requests.addAll(requests);
            task2.callbacks.addAll(callbacks);
            task2.queue = batchQueue;
            // Retargeting happens under each request's own lock, the same lock cancel holds, so a
            // concurrent cancel sees either the old task or the new one.
            for (Request request : requests) synchronized (request) { request.task = task2; }
            task2.running = false;
            task2.worker = null;
            task2.retries = 0;
            batchQueue.add(task2);
            batchQueue.notifyAll();
            // Same slot rule as enqueue, with up to three batch workers.
            for (int i = 0; i < batchWorkers.length; i++) {
                if (batchWorkers[i] == null) {
                    int index = i;
                    batchWorkers[index] = new BatchWorker(index);
                    batchWorkers[index].start();
                    return;
                }
            }
        }
    }

    private static String buildKey(String url, int maxWidth, int maxHeight) {
        String key;
        try {
            key = "url=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            key = "url=" + url;
        }
        if (maxWidth > 0) {
            key = key + "&mw=" + maxWidth;
        }
        if (maxHeight > 0) {
            return key + "&mh=" + maxHeight;
        }
        return key;
    }

    /**
     * Returns a new entry with refCount 1 that is already stored in the cache, or null when there
     * is no stream, the bounds cannot be read, decoding fails, or an Exception is logged.
     * InterruptedException is rethrown. OutOfMemoryError is an Error, so the Exception catch does
     * not absorb it and the worker handles it.
     */
    private static CacheEntry download(Context context, String url, int maxWidth, int maxHeight, boolean allowStale) throws InterruptedException, OutOfMemoryError {
        int sampleSize = 1;
        InputStream is = null;
        try {
            HttpClient.Request request = new HttpClient.Request();
            request.useCache = true;
            // One day fresh (86400000 ms) and fifteen days stale (1296000000 ms). allowStale is
            // true only for the second-pass queue, which takes any entry up to the stale age.
            request.maxAgeMs = allowStale ? 1296000000L : 86400000L;
            request.maxStaleMs = 1296000000L;
            is = HttpClient.execute(context, url, request).getStream();
            if (is != null) {
                Bitmap nativeBitmap;
                BitmapFactory.Options decodeOptions = null;
                if (maxWidth > 0 || maxHeight > 0) {
                    // read the bounds first, then fetch again and decode downsampled
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, bitmapOptions);
                    is.close();
                    is = null;
                    // BitmapFactory reports -1 for width and height when it cannot read an image
                    // header from the stream.
                    if (bitmapOptions.outWidth == -1 || bitmapOptions.outHeight == -1) {
                        return null;
                    }
                    int inWidth = bitmapOptions.outWidth;
                    int inHeight = bitmapOptions.outHeight;
                    // Halves both dimensions until each bounded one fits, so sampleSize stays a
                    // power of two. For example, 1000x600 with maxWidth 300 and maxHeight 0 goes
                    // to 500x300 and then 250x150, giving sampleSize 4.
                    while (true) {
                        if (maxWidth <= 0 || inWidth <= maxWidth) {
                            if (maxHeight <= 0 || inHeight <= maxHeight) {
                                decodeOptions = bitmapOptions;
                                break;
                            }
                        }
                        sampleSize *= 2;
                        inWidth /= 2;
                        inHeight /= 2;
                    }
                    decodeOptions.inSampleSize = sampleSize;
                    decodeOptions.inJustDecodeBounds = false;
                    is = HttpClient.execute(context, url, request).getStream();
                }
                // With no bounds, decodeOptions stays null, and the first stream is decoded at
                // full size.
                nativeBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
                if (nativeBitmap != null) {
                    CacheEntry bitmapRef;
                    synchronized (cache) {
                        bitmapRef = new CacheEntry();
                        bitmapRef.bitmap = nativeBitmap;
                        bitmapRef.refCount = 1;
                        // put replaces any entry already stored under this key.
                        cache.put(buildKey(url, maxWidth, maxHeight), bitmapRef);
                    }
                    return bitmapRef;
                }
                return null;
            }
        } catch (InterruptedException e2) {
            throw e2;
        } catch (Exception e3) {
            Log.w("RMC.HttpBitmapLoader", "unable to download bitmap " + url, e3);
        } finally {
            IoUtils.closeQuietly(is);
        }
        return null;
    }

    /**
     * The caller's handle on a queued load. When a failed first pass moves its task to the batch
     * queue, task is repointed, so one handle cancels through both passes.
     */
    public static class Request {
        private Task task; // the task of the queue that now holds this request
        private final BitmapCallback callback;
        private boolean cancelled;

        private Request(Task task, BitmapCallback callback) {
            this.task = task;
            this.callback = callback;
            this.cancelled = false;
        }

        /**
         * Only the first call has any effect. It removes this request's own callback, so the other
         * requests sharing the task still get their results.
         */
        public synchronized void cancel() {
            if (!this.cancelled) {
                this.cancelled = true;
                // The worker sets queue to null once the task finishes, so a later cancel does
                // nothing and callbacks already posted still run. The queue is locked before the
                // task, in the workers' order; queue turns null only under both locks.
                List<Task> queue = this.task.queue;
                if (queue != null) {
                    synchronized (queue) {
                        synchronized (this.task) {
                            if (this.task.queue == null) {
                                return;
                            }
                            this.task.requests.remove(this);
                            this.task.callbacks.remove(this.callback);
                            this.task.requestCount--;
                            // The task leaves its queue only with its last live request.
                            if (this.task.requestCount == 0) {
                                this.task.queue.remove(this.task);
                                // Interrupting the worker either aborts a blocking download with
                                // InterruptedException, or it is noticed by the worker's
                                // interrupted() check afterwards. Either way, no callbacks are
                                // posted.
                                if (this.task.running) {
                                    this.task.worker.interrupt();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The loop shared by both worker kinds. batch selects the stale-tolerant download and decides,
     * through onTaskReady, what happens when no bitmap comes back.
     */
    private static abstract class Worker extends Thread {
        private final int index;
        private final boolean batch;
        private final List<Task> queue;
        private final Thread[] workers;

        // called when the download produced no bitmap
        protected abstract void onTaskReady(Task task);

        private Worker(int index, boolean batch, List<Task> queue, Thread[] workers) {
            this.index = index;
            this.batch = batch;
            this.queue = queue;
            this.workers = workers;
        }

        @Override
        public final void run() {
            while (true) {
                // pauseUntil is shared by all workers without a lock. Any worker that sees it
                // sleeps out the remaining time and then resets it. For example, with 4000 ms left
                // it sleeps 4000 ms. With 100 ms or less left it does not sleep.
                if (HttpBitmapLoader.pauseUntil > 0) {
                    long wait = HttpBitmapLoader.pauseUntil - SystemClock.elapsedRealtime();
                    if (wait > 100) {
                        try {
                            Thread.sleep(wait);
                        } catch (InterruptedException e) {
                            // a shorter pause is fine
                        }
                    }
                    HttpBitmapLoader.pauseUntil = 0;
                }
                // Claims the first task not yet running, marking it under its own lock. If none is
                // found, it waits up to 5 s for enqueue's notifyAll and scans once more. If there
                // is still nothing, it loops back to the pause check.
                Task task = null;
                synchronized (this.queue) {
                    Iterator<Task> it = this.queue.iterator();
                    while (it.hasNext()) {
                        Task task2 = it.next();
                        synchronized (task2) {
                            if (!task2.running) {
                                task2.running = true;
                                task2.worker = this;
                                task = task2;
                                break;
                            }
                        }
                    }
                    if (task == null) {
                        try {
                            this.queue.wait(5000);
                        } catch (InterruptedException e2) {
                            // An interrupt while idle ends this thread. Its slot is cleared below,
                            // so the next enqueue call starts a fresh worker.
                            break;
                        }
                        it = this.queue.iterator();
                        while (it.hasNext()) {
                            Task task2 = it.next();
                            synchronized (task2) {
                                if (!task2.running) {
                                    task2.running = true;
                                    task2.worker = this;
                                    task = task2;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (task == null) {
                    continue;
                }
                boolean retry = false;
                CacheEntry bref = null;
                boolean interrupted = false;
                try {
                    // The download runs outside both locks, so cancel and the other workers are
                    // not blocked while it runs.
                    bref = HttpBitmapLoader.download(task.context, task.url, task.maxWidth, task.maxHeight, this.batch);
                    synchronized (this.queue) {
                        synchronized (task) {
                            task.running = false;
                            task.worker = null;
                            this.queue.remove(task);
                            // Once queue is null, a later cancel returns without touching the
                            // finished task's lists.
                            task.queue = null;
                        }
                    }
                } catch (InterruptedException e3) {
                    interrupted = true;
                    synchronized (this.queue) {
                        synchronized (task) {
                            task.running = false;
                            task.worker = null;
                            this.queue.remove(task);
                            task.queue = null;
                        }
                    }
                } catch (OutOfMemoryError e4) {
                    Log.w("RMC.HttpBitmapLoader", getClass().getName() + " -> out of memory: " + task.url, e4);
                    // A task gets three attempts in all. The first two out-of-memory failures put
                    // it back at the tail of the queue. The third drops it without any callback.
                    task.retries++;
                    if (task.retries < 3) {
                        retry = true;
                    }
                    // Only the first failure sets the pause, 5 s ahead. Later failures inside that
                    // window do not extend it.
                    if (HttpBitmapLoader.pauseUntil == 0) {
                        HttpBitmapLoader.pauseUntil = SystemClock.elapsedRealtime() + 5000;
                    }
                    synchronized (this.queue) {
                        synchronized (task) {
                            task.running = false;
                            task.worker = null;
                            this.queue.remove(task);
                            if (retry) {
                                this.queue.add(task);
                            } else {
                                task.queue = null;
                            }
                        }
                    }
                } catch (Throwable th2) {
                    // Any other throwable finishes the task and is rethrown, which ends this
                    // worker thread.
                    synchronized (this.queue) {
                        synchronized (task) {
                            task.running = false;
                            task.worker = null;
                            this.queue.remove(task);
                            task.queue = null;
                        }
                    }
                    throw th2;
                }
                // interrupted() also clears this thread's flag, so the flag does not carry over
                // into the next wait. A cancelled task gets no callbacks, and a bitmap that its
                // download still cached is released; a task put back for a retry is handled when
                // it is taken again.
                if (interrupted || interrupted()) {
                    if (bref != null) HttpBitmapLoader.release(bref.bitmap);
                } else if (!retry) {
                    if (bref != null) {
                        String url = task.url;
                        // The lists are stable here because cancel does nothing once task.queue is
                        // null.
                        int count = task.callbacks.size();
                        if (count > 0) {
                            // One reference per callback. Each receiver must call release once.
                            // Added under the cache lock, beside any load that already found the
                            // entry in the cache.
                            synchronized (HttpBitmapLoader.cache) {
                                // The download already holds one reference. For example, three
                                // callbacks raise it from 1 to 3, one for each receiver.
                                bref.refCount += count - 1;
                            }
                            for (BitmapCallback callback : task.callbacks) {
                                final BitmapCallback callback2 = callback;
                                final CacheEntry entry = bref;
                                HttpBitmapLoader.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            callback2.onLoaded(url, entry.bitmap);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            // No receiver is left, so the download's own reference is returned.
                            HttpBitmapLoader.release(bref.bitmap);
                        }
                    } else {
                        // No bitmap: the first pass hands the task to the batch queue, and the
                        // batch pass reports failure.
                        onTaskReady(task);
                    }
                }
            }
            this.workers[this.index] = null;
        }
    }

    private static class BatchWorker extends Worker {
        private BatchWorker(int index) {
            super(index, true, HttpBitmapLoader.batchQueue, HttpBitmapLoader.batchWorkers);
        }

        /**
         * Posts onFailure to each remaining callback on the handler's thread. An exception thrown
         * by one callback is printed and does not stop the others.
         */
        @Override
        protected void onTaskReady(final Task task) {
            for (final BitmapCallback callback : task.callbacks) {
                HttpBitmapLoader.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            callback.onFailure(task.url);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private static class QueueWorker extends Worker {
        private QueueWorker(int index) {
            super(index, false, HttpBitmapLoader.queue, HttpBitmapLoader.workers);
        }

        @Override
        protected void onTaskReady(Task task) {
            // The request and callback lists are handed over as they are. enqueueBatch repoints
            // the requests to the batch task.
            HttpBitmapLoader.enqueueBatch(task.context, task.url, task.maxWidth, task.maxHeight, task.requests, task.callbacks);
        }
    }

    /**
     * One pending download shared by every request for its URL. running and worker are set only by
     * the worker that claims the task, under the task's lock.
     */
    private static class Task {
        private Context context;
        private String url;
        private int maxWidth;
        private int maxHeight;
        private List<Request> requests;
        private List<BitmapCallback> callbacks;
        /**
         * Live, uncancelled requests. When this reaches zero in cancel, the task leaves its queue.
         */
        private volatile int requestCount;
        /**
         * The list that holds the task. It is null once a worker has finished with the task.
         */
        private volatile List<Task> queue;
        private volatile int retries;
        private volatile boolean running;
        private volatile Thread worker;

        private Task() {
            this.running = false;
            this.worker = null;
        }
    }

    /**
     * refCount counts the holders that have not yet called release. expiresAt is set when refCount
     * reaches zero, and the cleaner compares it with elapsedRealtime.
     */
    private static class CacheEntry {
        private Bitmap bitmap;
        private int refCount;
        private long expiresAt;

        private CacheEntry() {
        }
    }

    /**
     * Each onLoaded receiver holds one reference to the bitmap and must pass it to release exactly
     * once.
     */
    public interface BitmapCallback {
        void onFailure(String str);

        void onLoaded(String str, Bitmap bitmap);
    }

    /**
     * Every 2.5 s, removes and recycles each entry that has zero references and has passed its
     * expiry. After three sweeps in a row that remove nothing (about 7.5 s), or on an interrupt,
     * it stops and clears cleaner, so a later release starts a new one.
     */
    private static class CacheCleaner extends Thread {
        private CacheCleaner() {
        }

        @Override
        public void run() {
            int empty = 0;
            while (true) {
                List<String> unload;
                try {
                    Thread.sleep(2500);
                    long current = SystemClock.elapsedRealtime();
                    synchronized (HttpBitmapLoader.cache) {
                        unload = new ArrayList<>();
                        for (Map.Entry<String, CacheEntry> x : HttpBitmapLoader.cache.entrySet()) {
                            CacheEntry entry = x.getValue();
                            if (entry.refCount == 0 && entry.expiresAt <= current) {
                                unload.add(x.getKey());
                            }
                        }
                        if (unload.size() == 0) {
                            empty++;
                            if (empty == 3) {
                                break;
                            }
                        } else {
                            for (String url : unload) {
                                CacheEntry entry2 = HttpBitmapLoader.cache.remove(url);
                                // recycle frees the pixel memory, so a recycled bitmap can no
                                // longer be drawn.
                                entry2.bitmap.recycle();
                                entry2.bitmap = null;
                            }
                            empty = 0;
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
            HttpBitmapLoader.cleaner = null;
        }
    }
}
