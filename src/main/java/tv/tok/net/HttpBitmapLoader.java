package tv.tok.net;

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
import java.util.List;
import java.util.Map;

import tv.tok.TokTvConfig;
import tv.tok.util.IoUtils;

/**
 * Bitmap loader with caching and concurrency limits.
 */
public class HttpBitmapLoader {
    private static final String TAG = TokTvConfig.logTagPrefix + ".HttpBitmapLoader";

    /**
     * Fetch workers read only from the HTTP cache, and delivery workers also go to the network.
     * The slot arrays cap this at 2 cache lookups and 3 network fetches at once.
     */
    private static final int FETCH_THREAD_COUNT = 2;
    private static final int DELIVERY_THREAD_COUNT = 3;

    /**
     * A Handler built with no Looper binds to the thread that first loads this class, so that
     * thread must have a Looper. Every asynchronous callback is posted to it.
     */
    private static final Handler MAIN_HANDLER = new Handler();

    private static final List<LoadTask> fetchQueue = new ArrayList<LoadTask>();
    private static final FetchWorker[] fetchWorkers = new FetchWorker[FETCH_THREAD_COUNT];

    private static final List<LoadTask> deliveryQueue = new ArrayList<LoadTask>();
    private static final DeliveryWorker[] deliveryWorkers = new DeliveryWorker[DELIVERY_THREAD_COUNT];

    /**
     * Keyed by buildCacheKey. users counts holders that still have to call release(); the cleaner
     * recycles an entry only when users is 0 and expiresAt has passed.
     */
    private static final Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
    private static Thread cacheCleanerThread = null;

    /**
     * elapsedRealtime() in ms until which workers pause after an OutOfMemoryError; 0 means no
     * pause.
     */
    private static long retryAfter = 0;

    /**
     * On a cache hit the callback runs synchronously on the caller's thread and null is returned.
     * On a miss a LoadRequest is returned and the callback comes later. Each delivered bitmap must
     * be balanced by one release().
     */
    public static LoadRequest load(Context context, String url, int width, int height, BitmapCallback callback) {
        // first check the in-memory bitmap cache
        //
        Bitmap bmp = null;
        synchronized ( cache ) {
            CacheEntry entry = cache.get( buildCacheKey( url, width, height ) );
            if ( entry != null ) {
                entry.users++;
                bmp = entry.bitmap;
            }
        }

        // if found in memory, return it right away to this caller
        // otherwise, enqueue new fetch request.
        //
        LoadRequest request = null;
        if ( bmp != null ) {
            callback.onBitmap( url, bmp );
        } else {
            request = startRequest( context, url, width, height, callback );
        }

        return request;
    }

    /**
     * Matches by reference, not by contents. An unknown bitmap, or a release after users already
     * reached 0, is ignored.
     */
    public static void release(Bitmap bitmap) {
        synchronized ( cache ) {
            for ( Map.Entry<String, CacheEntry> entry: cache.entrySet() ) {
                CacheEntry cacheEntry = entry.getValue();
                if ( cacheEntry.bitmap == bitmap ) {
                    if ( cacheEntry.users > 0 ) {
                        cacheEntry.users--;

                        // if we've released the last instance
                        // then mark it as ready for deletion and
                        // bring the cleaner worker back to life
                        if ( cacheEntry.users == 0 ) {
                            // The 2.5 s grace lets a quick reload of the same url and size reuse
                            // the bitmap before the cleaner recycles it.
                            cacheEntry.expiresAt = SystemClock.elapsedRealtime() + 2500;
                            // Only one cleaner runs at a time; it clears this field when it exits.
                            if ( cacheCleanerThread == null ) {
                                cacheCleanerThread = new CacheCleaner();
                                cacheCleanerThread.start();
                            }
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Requests are merged by url alone. A later request with another width or height joins the
     * first task and gets the bitmap decoded for the first request's size.
     */
    private static LoadRequest startRequest(Context context, String url, int width, int height, BitmapCallback callback) {
        synchronized ( fetchQueue ) {
            // scan all current requests and try to find one with same url
            //
            for ( LoadTask group: fetchQueue ) {
                if ( url.equals( group.url ) ) {
                    LoadRequest request = new LoadRequest( group, callback );

                    // refCount lets cancel() drop the task once the last request leaves.
                    group.refCount++;
                    group.requests.add( request );
                    group.callbacks.add( callback );

                    return request;
                }
            }

            // couldnt find an existing task, create new one
            //
            LoadTask task = new LoadTask();
            LoadRequest request = new LoadRequest( task, callback );

            task.context = context;
            task.url = url;
            task.maxWidth = width;
            task.maxHeight = height;
            task.requests = new ArrayList<LoadRequest>();
            task.callbacks = new ArrayList<BitmapCallback>();
            task.refCount = 1;
            task.requests.add( request );
            task.callbacks.add( callback );
            // owner tells cancel() which queue, and so which lock, the task is currently in.
            task.owner = fetchQueue;
            task.inProgress = false;
            task.worker = null;
            task.retries = 0;

            fetchQueue.add( task );
            fetchQueue.notifyAll();

            // try to "hire" a new worker
            //
            for ( int i = 0; i < fetchWorkers.length; i++ ) {
                if ( fetchWorkers[i] == null ) {
                    fetchWorkers[i] = new FetchWorker( i );
                    fetchWorkers[i].start();
                    break;
                }
            }

            return request;
        }
    }

    /**
     * A task for the same url already waiting here absorbs these requests and callbacks instead of
     * a second network fetch.
     */
    private static void enqueueDelivery(Context context, String url, int maxWidth, int maxHeight,
                                        List<LoadRequest> requests, List<BitmapCallback> callbacks)
    {
        synchronized ( deliveryQueue ) {
            // first look if there's any existing load task for the same url
            //
            for ( LoadTask task: deliveryQueue ) {
                if ( url.equals( task.url ) ) {
                    task.refCount += requests.size();
                    task.requests.addAll( requests );
                    task.callbacks.addAll( callbacks );
                    // the requests now belong to this task, so their cancel() reaches it
                    for ( LoadRequest request: requests ) { synchronized ( request ) { request.group = task; } }
                    return;
                }
            }

            // couldnt find any, create new delivery task
            //
            LoadTask task = new LoadTask();
            task.context = context;
            task.url = url;
            task.maxWidth = maxWidth;
            task.maxHeight = maxHeight;
            task.requests = new ArrayList<LoadRequest>();
            task.callbacks = new ArrayList<BitmapCallback>();
            task.refCount = requests.size();
            task.requests.addAll( requests );
            task.callbacks.addAll( callbacks );
            task.owner = deliveryQueue;
            for ( LoadRequest request: requests ) { synchronized ( request ) { request.group = task; } }
            task.inProgress = false;
            task.worker = null;
            task.retries = 0;

            deliveryQueue.add( task );
            deliveryQueue.notifyAll();

            // hire a new delivery worker to handle the task
            //
            for ( int i = 0; i < deliveryWorkers.length; i++ ) {
                if ( deliveryWorkers[i] == null ) {
                    deliveryWorkers[i] = new DeliveryWorker( i );
                    deliveryWorkers[i].start();
                    break;
                }
            }
        }
    }

    private static String buildCacheKey(String url, int w, int h) {
        String cacheKeySpec;

        try { cacheKeySpec = "url=" + URLEncoder.encode( url, "UTF-8" ); } catch ( UnsupportedEncodingException ex ) { cacheKeySpec = "url=" + url; }
        if ( w > 0 ) cacheKeySpec += "&mw=" + w;
        if ( h > 0 ) cacheKeySpec += "&mh=" + h;

        return cacheKeySpec;
    }

    /**
     * Actually fetch the bitmap using HTTP client.
     */
    private static CacheEntry fetchBitmap(Context context, String url, int width, int height, boolean cached)
        throws InterruptedException, OutOfMemoryError
    {
        InputStream stream = null;
        Bitmap bitmap = null;
        CacheEntry entry = null;

        // query the http client for the image, then decode it
        //
        try {
            HttpClient.RequestOptions httpOptions = new HttpClient.RequestOptions();
            httpOptions.useCache = true;
            // Despite its name, `cached` selects network access. Fetch workers pass false, so only
            // the HTTP cache is used, and delivery workers pass true.
            httpOptions.useNetwork = cached;
            // Cached responses count as fresh for 24 h and remain usable up to 15 days stale.
            httpOptions.maxAgeMs = 24 * 60 * 60 * 1000L;
            httpOptions.maxStaleMs = 15 * 24 * 60 * 60 * 1000L;

            stream = HttpClient.fetchWithOptions( context, url, httpOptions ).getStream();
            if ( stream == null ) {
                return null;
            }

            // first check if downloaded file is bitmap
            // and then if it is larger than desired size
            //
            BitmapFactory.Options options = null;
            // Reading the bounds consumes the stream, so a sized load fetches the url twice.
            if ( width > 0 || height > 0 ) {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream( stream, null, options );
                stream.close();

                // A size of -1 means the data could not be decoded as an image.
                if ( options.outWidth == -1 || options.outHeight == -1 ) {
                    return null;
                }

                // if bitmap larger than specified maximum size, reduce it to stay within limits.
                //
                int sampleSize = 1;
                int w = options.outWidth, h = options.outHeight;
                // Halves until both limits fit. Example: 1000x600 with max 300x0 gives 2 (500),
                // then 4 (250), so inSampleSize is 4. Only powers of two are produced.
                while ( ( width > 0 && w > width ) || ( height > 0 && h > height ) ) {
                    sampleSize <<= 1;
                    w >>= 1;
                    h >>= 1;
                }
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;

                // stream was closed, get another
                stream = HttpClient.fetchWithOptions( context, url, httpOptions ).getStream();
                bitmap = BitmapFactory.decodeStream( stream, null, options );
            } else {
                // else decode as-is
                bitmap = BitmapFactory.decodeStream( stream );
            }

            if ( bitmap != null ) {
                synchronized ( cache ) {
                    entry = new CacheEntry();
                    entry.bitmap = bitmap;
                    // Counts this fetch as one holder; the worker turns it into one per callback.
                    entry.users = 1;
                    cache.put( buildCacheKey( url, width, height ), entry );
                }
            }
        } catch ( InterruptedException ex ) {
            // Rethrown so the worker treats it as a cancellation, not as a missing bitmap.
            throw ex;
        } catch ( Exception ex ) {
            // Any other error yields null, which sends the task to the next stage.
            Log.w( TAG, "unable to download bitmap " + url, ex );
        } finally {
            IoUtils.closeQuietly( stream );
        }

        return entry;
    }

    /**
     * Reached only when the network fetch also produced no bitmap. Every remaining callback is
     * told of the failure on the main handler.
     */
    private static class DeliveryWorker extends WorkerThread {
        private DeliveryWorker(int index) {
            super( index, true, deliveryQueue, deliveryWorkers );
        }

        @Override
        protected void process(final LoadTask task) {
            for ( final BitmapCallback cb: task.callbacks ) {
                MAIN_HANDLER.post( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cb.onFailure( task.url );
                        } catch ( Throwable ex ) {
                            ex.printStackTrace();
                        }
                    }
                } );
            }
        }
    }

    /**
     * Reached when the HTTP cache had no usable bitmap. The same requests and callbacks are handed
     * on for a network fetch.
     */
    private static class FetchWorker extends WorkerThread {
        private FetchWorker(int index) {
            super( index, false, fetchQueue, fetchWorkers );
        }

        @Override
        protected void process(LoadTask task) {
            enqueueDelivery( task.context, task.url, task.maxWidth, task.maxHeight, task.requests, task.callbacks );
        }
    }

    /**
     * Shared loop for both pools. The thread ends only when interrupted while waiting for work,
     * and it then frees its slot.
     */
    private static abstract class WorkerThread extends Thread {
        private final int workerIndex;
        private final boolean cacheEnabled;
        private final List<LoadTask> queue;
        private final Thread[] workerSlots;

        protected WorkerThread(int index, boolean useCache, List<LoadTask> queue, Thread[] workers) {
            this.workerIndex = index;
            this.cacheEnabled = useCache;
            this.queue = queue;
            this.workerSlots = workers;
        }

        @Override
        public final void run() {
            while ( true ) {

                // if a recent task resulted in an OOM, wait until
                // retryAfter before picking up new work.
                //
                if ( retryAfter > 0 ) {
                    long delay = retryAfter - SystemClock.elapsedRealtime();
                    // Pauses of 100 ms or less are skipped. Whichever worker gets here first
                    // clears the flag for all.
                    if ( delay > 100 ) {
                        try { Thread.sleep( delay ); } catch ( InterruptedException ex ) { }
                    }

                    retryAfter = 0;
                }

                // pick a task that isn't being processed, or wait
                //
                LoadTask task = null;
                synchronized ( queue ) {
                    for ( LoadTask group: queue ) {
                        synchronized ( group ) {
                            // inProgress keeps two workers from claiming the same task.
                            if ( !group.inProgress ) {
                                task = group;
                                task.inProgress = true;
                                task.worker = this;
                                break;
                            }
                        }
                    }

                    if ( task == null ) {
                        try {
                            // After the 5 s wait the queue is scanned once more. If nothing is
                            // found, the loop restarts and rechecks retryAfter.
                            queue.wait( 5000 );
                        } catch ( InterruptedException ex ) {
                            break;
                        }

                        for ( LoadTask group: queue ) {
                            synchronized ( group ) {
                                if ( !group.inProgress ) {
                                    task = group;
                                    task.inProgress = true;
                                    task.worker = this;
                                    break;
                                }
                            }
                        }

                        if ( task == null ) {
                            continue;
                        }
                    }
                }

                // now perform the task, observe for oom
                //
                boolean retry = false;
                boolean aborted = false;
                CacheEntry entry = null;
                try {
                    entry = fetchBitmap(
                            task.context, task.url, task.maxWidth, task.maxHeight, cacheEnabled
                    );
                } catch ( InterruptedException ex ) {
                    aborted = true;
                } catch ( OutOfMemoryError ex ) {
                    Log.w( TAG,
                            getClass().getName() + " -> out of memory: " + task.url, ex
                    );

                    // At most 3 attempts: the 1st and 2nd OutOfMemoryError requeue the task, and
                    // the 3rd drops it.
                    retry = ( ++task.retries ) < 3;
                    if ( retryAfter == 0 ) {
                        // The first OutOfMemoryError sets a 5 s pause shared by every worker in
                        // both pools.
                        retryAfter = SystemClock.elapsedRealtime() + 5000;
                    }
                } finally {
                    // now clean up: release the task and put it back
                    // into the queue if it should be retried
                    //
                    synchronized ( queue ) {
                        synchronized ( task ) {
                            task.inProgress = false;
                            task.worker = null;

                            // A retried task goes to the back of the queue. A finished task gets
                            // owner null, which turns a later cancel() into a no-op.
                            queue.remove( task );
                            if ( retry ) {
                                queue.add( task );
                            } else {
                                task.owner = null;
                            }
                        }
                    }
                }

                // interrupted() also clears the flag, so an interrupt from cancel() does not end
                // the next wait. A bitmap that an interrupted fetch still cached has no holder and
                // is released, and a task put back for a retry is handled when it is taken again.
                if ( aborted || interrupted() ) {
                    if ( entry != null ) release( entry.bitmap );
                } else if ( !retry ) {
                    if ( entry != null ) {
                        // set the entry's user count to the number of callbacks
                        final String url = task.url;
                        final int callbackCount = task.callbacks.size();

                        if ( callbackCount > 0 ) {
                            // One user per callback, since each callback is expected to call
                            // release() once. Added under the cache lock, beside any load() that
                            // has already found the entry in the cache.
                            synchronized ( cache ) {
                                entry.users += callbackCount - 1;
                            }

                            for ( final BitmapCallback callback: task.callbacks ) {
                                final CacheEntry resultEntry = entry;
                                MAIN_HANDLER.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            callback.onBitmap( url, resultEntry.bitmap );
                                        } catch ( Throwable ex ) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } );
                            }
                        } else {
                            // loading was cancelled
                            release( entry.bitmap );
                        }
                    } else {
                        process( task );
                    }
                }
            }

            // on termination, clear ourselves from the worker slots
            //
            workerSlots[workerIndex] = null;
        }

        protected abstract void process(LoadTask task);
    }

    /**
     * One task serves every request for a url. requests and callbacks are modified under the owner
     * queue's lock.
     */
    private static class LoadTask {
        private Context context; // request context
        private String url;      // requested url
        private int maxWidth, maxHeight; // requested download params
        private List<LoadRequest> requests;
        private List<BitmapCallback> callbacks;
        private volatile int refCount; // effectively size(requests)
        private volatile List<LoadTask> owner; // queue to which the task belongs,
                                               // null once it has been handled
        private volatile boolean inProgress = false;
        private volatile int retries;
        private volatile Thread worker = null;
    }

    private static class CacheEntry {
        private Bitmap bitmap; // the bitmap itself
        private int users; // how many accesses still using this ref
        private long expiresAt;
    }

    /**
     * Every 2.5 s this removes entries with no users whose grace period has passed. It exits after
     * three rounds in a row with nothing to remove (about 7.5 s), and release() starts a new one.
     */
    private static class CacheCleaner extends Thread {
        public void run() {
            int attempts = 0;

            while ( true ) {
                try {
                    sleep( 2500 );
                } catch ( InterruptedException ie ) {
                    break;
                }

                // find entries with 0 active uses that are expired.
                //
                long now = SystemClock.elapsedRealtime();

                synchronized ( cache ) {
                    // find unused cache items that we could discard.
                    //
                    List<String> discardKeys = new ArrayList<String>();
                    for ( Map.Entry<String, CacheEntry> entry: cache.entrySet() ) {
                        CacheEntry cacheEntry = entry.getValue();
                        if ( cacheEntry.users == 0 && cacheEntry.expiresAt <= now ) {
                            discardKeys.add( entry.getKey() );
                        }
                    }

                    if ( discardKeys.size() > 0 ) {
                        // reset counter since we've just found some
                        attempts = 0;

                        // remove unused entries and recycle their bitmaps.
                        //
                        for ( String key: discardKeys ) {
                            CacheEntry entry = cache.remove( key );
                            // After recycle() the bitmap's pixels are gone, so any reference kept
                            // past release() can no longer be drawn.
                            entry.bitmap.recycle();
                            entry.bitmap = null;
                        }
                    } else {
                        // stop after three rounds without anything to discard
                        if ( ++attempts == 3 ) {
                            break;
                        }
                    }
                }
            }

            cacheCleanerThread = null;
        }
    }

    /**
     * A handle for one caller's pending load. cancel() acts only the first time.
     */
    public static class LoadRequest {
        private LoadTask group; // the task of the stage that now holds this request
        private final BitmapCallback callback;
        private boolean cancelled;

        private LoadRequest(LoadTask group, BitmapCallback callback) {
            this.group = group;
            this.callback = callback;
            this.cancelled = false;
        }

        public synchronized void cancel() {
            if ( !cancelled ) {
                cancelled = true;

                // owner is null once the task has been handled. The callback is then not
                // removed and may still be called. The queue is locked before the task, in the
                // workers' order; owner turns null only under both locks, so it is read again.
                List<LoadTask> owner = group.owner;
                if ( owner != null ) {
                    synchronized ( owner ) {
                        synchronized ( group ) {
                            if ( group.owner == null ) {
                                return;
                            }
                            group.requests.remove( this );
                            group.callbacks.remove( callback );
                            group.refCount--;

                            // drop the task and cancel a running fetch once no
                            // request is registered with it anymore (refcount goes to 0)
                            //
                            if ( group.refCount == 0 ) {
                                group.owner.remove( group );
                                if ( group.inProgress ) {
                                    // The interrupt makes the worker discard whatever the fetch
                                    // returns.
                                    group.worker.interrupt();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on the MAIN_HANDLER thread, except on a cache hit, where onBitmap runs inside load()
     * on the caller's thread.
     */
    public static interface BitmapCallback {
        abstract void onBitmap(String url, Bitmap bitmap);
        abstract void onFailure(String url);
    }
}
