/*
 * Downloads sound files into a cache directory and delivers them through callbacks posted to a
 * Handler. A load looks for a file named by the hash of the URL; on a hit it posts onLoaded at
 * once. Otherwise enqueue merges the call into a pending request for the same URL, or adds a new
 * request and starts the single worker if its slot is empty. The worker claims unstarted requests
 * from the shared queue and writes each download to a temporary file, then renames it into place.
 * It then removes the request and posts onLoaded or onFailure to every merged callback, and it
 * exits once the queue stays idle.
 */
package tv.tok.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tv.tok.TokTvConfig;
import tv.tok.net.HttpClient;
import tv.tok.progress.ProgressListener;
import tv.tok.util.HashUtils;
import tv.tok.util.IoUtils;

/***
 * helper class that downloads and loads cached sound files
 */
public class SoundCache
{
    private static final String LOG_TAG = TokTvConfig.logTagPrefix + ".SoundCache";
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * initializes this class.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * Its monitor guards the queue and the workers array and is also the wait/notify object for
     * the worker; a request stays here from enqueue until its download finishes.
     */
    private static final List<DownloadRequest> queue = new ArrayList<DownloadRequest>();
    /**
     * One slot, so downloads run one at a time; the slot is null when no worker is alive.
     */
    private static final Thread[] workers = new Thread[1];


    public static void load(final Context context, final String url, final Callback callback)
    {
        loadWithProgress(context, url, callback, null);
    }

    public static void loadWithProgress(final Context context, final String url, final Callback callback, ProgressListener progressListener)
    {
        final File file = new File(cacheDirectory(context), HashUtils.hash(url));

        // A null callback bypasses the cache hit and always enqueues, so the file is downloaded
        // again and replaced; on a hit a progressListener receives nothing.
        if (!file.exists() || callback == null)
        {
			enqueue(context, url, file, callback, progressListener);
        }
        else
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        callback.onLoaded(file);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            });
        }
    }

    /***
     * deletes stale cached files older than 5 days
     * 
     * @param context
     */
    public static void clearStale(Context context)
    {
    	File cacheDir = cacheDirectory(context);

        if (cacheDir.exists())
        {
            File[] files = cacheDir.listFiles();

            if (files != null && files.length > 0)
            {
                for(File f : files)
                {
                    // Five days is 1000*60*60*24*5 = 432,000,000 ms, which still fits in an int.
                    // Age is measured from last modification, so a file rewritten by a new
                    // download gets a fresh five days.
                    if (System.currentTimeMillis() - f.lastModified() > 1000 * 60 * 60 * 24 * 5)
                    {
                        f.delete();
                    }
                }
            }
        }
    }

    private static File cacheDirectory(Context context)
    {
        return new File(context.getCacheDir() + "/toktv-sounds/");
    }

    private static void enqueue(Context context, String url, File file, Callback callback, ProgressListener progressListener) {
    	synchronized(queue) {
    		for(DownloadRequest request : queue) {
    			// A request for the same URL, waiting or already downloading, absorbs the new
    			// callback and listener instead of being duplicated. Progress listeners added
    			// after the download began receive no progress, because the worker combined the
    			// array it saw at start.
    			if (url.equals(request.url)) {
    				if (callback != null) {
                        Callback[] callbacks = new Callback[request.callbacks.length + 1];
                        System.arraycopy(request.callbacks, 0, callbacks, 0, request.callbacks.length);
                        callbacks[callbacks.length - 1] = callback;
                        request.callbacks = callbacks;
                    }

                    if (progressListener != null) {
                        ProgressListener[] listeners = new ProgressListener[request.progressCallbacks.length + 1];
                        System.arraycopy(request.progressCallbacks, 0, listeners, 0, request.progressCallbacks.length);
                        listeners[listeners.length - 1] = progressListener;
                        request.progressCallbacks = listeners;
                    }

    				return;
    			}
    		}


    		DownloadRequest request = new DownloadRequest();
    		request.context = context;
    		request.url = url;
    		request.file = file;
    		
    		if (callback != null) {
    			request.callbacks = new Callback[] { callback };
    		} else {
    			request.callbacks = new Callback[0];
    		}

            if (progressListener != null) {
                request.progressCallbacks = new ProgressListener[] { progressListener };
            } else {
                request.progressCallbacks = new ProgressListener[0];
            }
    		
    		queue.add(request);
    		// Wakes a worker waiting for work; if no worker is alive, the loop below starts one in
    		// the first free slot.
    		queue.notifyAll();
    		
    		for(int i=0; i < workers.length; i++) {
    			if (workers[i] == null) {
    				workers[i] = new DownloadThread(i);
    				workers[i].start();
    				break;
    			}
    		}
    	}
    }

    private static class DownloadRequest
    {
        public String url;
        public File file;
        public Callback[] callbacks;
        public ProgressListener[] progressCallbacks;
        public Context context;
        /**
         * Set under the queue lock when a worker claims the request, so two workers never take the
         * same one.
         */
        public volatile boolean started = false;
    }
    
    private static class DownloadThread extends Thread {
    	private int workerIndex;
    	
    	public DownloadThread(int index) {
    		this.workerIndex = index;
    	}
    	
		@SuppressLint("Wakelock")
		@Override
    	public void run() {
    		while(true) {
    			DownloadRequest request = null;
    			
    			synchronized(queue) {
    				for(DownloadRequest r : queue) {
    					if (!r.started) {
    						r.started = true;
    						request = r;
    						break;
    					}
    				}
    				
    				if (request == null) {
	    				try {
							// Waits at most one second for enqueue to notify; an interrupt ends
							// the worker.
							queue.wait(1000);
    					} catch (InterruptedException e) {
    						break;
    					}

    					for(DownloadRequest r : queue) {
	    					if (!r.started) {
	    						r.started = true;
	    						request = r;
	    						break;
	    					}
	    				}

    					// Clearing the slot while still holding the queue lock means a later
    					// enqueue sees it empty and starts a new worker, so a request added after
    					// this check is not left without one.
    					if (request == null) {
	    					workers[workerIndex] = null;
	    					break;
	    				}
    				}
    			}
    			
    			PowerManager pm = (PowerManager)request.context.getSystemService(Context.POWER_SERVICE);
    			// A partial wake lock keeps the CPU running for the download and is released in
    			// the finally block whatever the outcome.
    			PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "toktv-soundcache");
    			screenLock.acquire();
    			
    			try {
    				final File cacheDirectory = request.file.getParentFile();	            
    	            final ProgressListener multiProgressListener = ProgressListener.combine(request.progressCallbacks);
    	            boolean success = false;

    	            if (!cacheDirectory.exists())
    	            {
    	                cacheDirectory.mkdirs();
    	            }

    	            // The temporary file sits beside the target and is named by time and thread
    	            // id. An interrupted download leaves only this file, which the finally block
    	            // deletes, rather than a partial file under the hashed name.
    	            File tmpFile = new File(cacheDirectory, System.currentTimeMillis() + "-" + Thread.currentThread().getId());
    	            InputStream in = null;
    	            OutputStream os = null;

    	            try
    	            {
    	            	HttpClient.RequestOptions req = new HttpClient.RequestOptions();
    	            	req.useCache = true;
    	            	req.useNetwork = true;
    	            			
    	                in = HttpClient.fetchWithOptions(request.context, request.url, req, multiProgressListener.subRange(0, 99)).getStream();
    	                os = new FileOutputStream(tmpFile);
    	                byte[] buffer = new byte[1024];
    	                int len = 0;

    	                while ((len = in.read(buffer)) != -1)
    	                {
    	                    os.write(buffer, 0, len);
    	                }

    	                if (request.file.exists())
    	                {
    	                    request.file.delete();
    	                }

    	                // success stays false if the download threw or renameTo failed; in both
    	                // cases every callback receives onFailure.
    	                success = tmpFile.renameTo(request.file);
    	                multiProgressListener.setProgress(100);
    	            }
    	            catch (Throwable t)
    	            {
    	                Log.w(LOG_TAG, "unable to download sound at url: " + request.url, t);
    	            }
    	            finally
    	            {
    	                IoUtils.closeQuietly(os);
    	                IoUtils.closeQuietly(in);

    	                if (tmpFile.exists())
    	                {
    	                    tmpFile.delete();
    	                }
    	            }

    	            synchronized(queue) {
    	            	// Removing the request before dispatch means a later load for this URL
    	            	// finds the file or starts a new request, instead of joining one whose
    	            	// callbacks were already read.
    	            	queue.remove(request);
    	            }
    	            
    	            if (success)
    	            {
    	                final File downloaded = request.file;
    	                
    	                // Each callback gets its own posted Runnable with its own catch, so one
    	                // failing receiver does not stop the rest.
    	                for(final Callback cb : request.callbacks) {
	    	                mainHandler.post(new Runnable()
	    	                {
	    	                    @Override
	    	                    public void run()
	    	                    {
	    	                        try
	    	                        {
	    	                            cb.onLoaded(downloaded);
	    	                        }
	    	                        catch (Throwable t)
	    	                        {
	    	                            t.printStackTrace();
	    	                        }
	    	                    }
	    	                });
    	                }
    	            } else {
    	            	for(final Callback cb : request.callbacks) {
	    	                mainHandler.post(new Runnable()
	    	                {
	    	                    @Override
	    	                    public void run()
	    	                    {
	    	                        try
	    	                        {
	    	                            cb.onFailure();
	    	                        }
	    	                        catch (Throwable t)
	    	                        {
	    	                            t.printStackTrace();
	    	                        }
	    	                    }
	    	                });
    	                }
    	            }
    			} finally {
    				screenLock.release();
    			}
    		}

    		// the queue stayed empty, free this worker slot unless a new worker already holds it
    		synchronized(queue) {
    			if (workers[workerIndex] == this) {
    				workers[workerIndex] = null;
    			}
    		}
    	}
    }

    /**
     * Both methods are always invoked through mainHandler, never on the download thread.
     */
    public static interface Callback 
    {
        public void onLoaded(File file);
        public void onFailure();
    }
}
