/*
 * Loads ad descriptions as JSON on one background worker and hands the results to a single
 * listener on the main thread. requestAd drops duplicates through pendingAds and queues an
 * AdLoader. The loader builds a BannerAd or VideoAd with its expiry, then schedules a
 * TimeoutRemover that frees the id for a new request after 60 s. It then either posts the request
 * to the listener or parks it in readyAds until setListener drains it or a PendingRemover drops
 * it. The pendingAds monitor guards pendingAds and expiryTasks; the readyAds monitor guards
 * listener, readyAds and removalTasks.
 */
package tv.tok.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tv.tok.ads.Ad.BannerAd;
import tv.tok.ads.Ad.VideoAd;
import tv.tok.TokTvConfig;
import tv.tok.net.HttpClient;
import tv.tok.util.IoUtils;
import tv.tok.util.StringUtils;

public class AdsManager {
    private static final String logTag = TokTvConfig.logTagPrefix + ".AdsManager";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AdsManager instance = new AdsManager();

    private final List<AdRequest> pendingAds = new ArrayList<>();
    private final List<AdRequest> readyAds = new ArrayList<>();
    /**
     * With zero core threads and an unbounded queue, at most one worker runs. Loads therefore
     * happen one at a time in submission order, and the idle worker exits after 5 s.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            1,
            5,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Holds the TimeoutRemover scheduled for each loaded request, keyed by ad id through AdRequest
     * equality.
     */
    private final Map<AdRequest, Runnable> expiryTasks = new HashMap<>();
    /**
     * Holds the PendingRemover for each request parked in readyAds.
     */
    private final Map<AdRequest, Runnable> removalTasks = new HashMap<>();

    private AdListener listener;

    public static AdsManager getInstance() {
        return instance;
    }

    private AdsManager() {
        super();
    }

    /**
     * Sets the listener and delivers to it any ad that was loaded while no listener was set.
     */
    public void setListener(AdListener listener) {
        // Holds the readyAds monitor so that AdLoader cannot park or deliver a request while the
        // listener is being swapped and the list drained.
        synchronized (readyAds) {
            this.listener = listener;
            while (readyAds.size() > 0) {
                final AdRequest request = readyAds.remove(0);
                // The loop empties the list even when the new listener is null, so passing null
                // discards every parked request. Expired ads are also dropped. Delivery here
                // happens synchronously on the caller's thread.
                if (request != null && !request.isExpired() && this.listener != null) {
                    this.listener.onAdReady(request);
                }
            }
        }
    }

    public void removeListener(AdListener listener) {
        synchronized (readyAds) {
            // Clears the listener only if it is the same instance, so removing a stale listener
            // leaves a newer one in place.
            if (this.listener == listener) this.listener = null;
        }
    }

    /**
     * Loads the ad with the given id in the background, unless a request for it is already pending.
     */
    public void requestAd(String adBaseUrl, final String adId) {
        String adUrl = null;
        // With a null base URL nothing is queued and no callback follows.
        if (adBaseUrl != null) {
            try {
                // The id is form-encoded; for example "a b" becomes "?id=a+b".
                adUrl = adBaseUrl + "?id=" + URLEncoder.encode(adId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(logTag, "unsupported encoding UTF-8?!?", e);
            }
        }
        if (adUrl != null) {
            final AdRequest request = new AdRequest();
            request.setAdId(adId);
            request.setUrl(adUrl);
            synchronized (pendingAds) {
                // Because contains matches by ad id, a second request for the same id is ignored
                // while it loads and for 60 s after it loads successfully.
                if (!pendingAds.contains(request)) {
                    pendingAds.add(request);
                    executor.execute(new AdLoader(request));
                }
            }
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline on the main thread and posts otherwise, so a callback always runs on the
        // main looper.
        if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Downloads and parses the details of a requested ad.
     */
    private class AdLoader implements Runnable {
        private AdRequest request;

        private AdLoader(AdRequest request) {
            super();
            this.request = request;
        }

        @Override
        public void run() {
            final String url = request.getUrl();
            Ad ad = null;
            long expiryDelay = 0;
            Reader reader = null;
            try {
                // initialize a string (buffered data) containing the HTTP response data
                StringBuilder data = new StringBuilder();
                // start downloading data from the specified url
                final HttpClient.RequestOptions opts = new HttpClient.RequestOptions();
                // Forces a fresh network fetch so the ad description and its expiry are never
                // served from cache.
                opts.useCache = false;
                opts.useNetwork = true;
                reader = new InputStreamReader(HttpClient.fetchWithOptions(TokTvConfig.appContext, url, opts).getStream(), "UTF-8");
                // build the complete HTTP response string
                int length;
                char[] buffer = new char[1024];
                // Reads until read returns -1, appending only the characters filled in each pass.
                while ((length = reader.read(buffer)) != -1) {
                    data.append(buffer, 0, length);
                }
                // close the HTTP data reader
                IoUtils.closeQuietly(reader);
                // Reset so that the finally step only acts on a reader left open by a failure.
                reader = null;
                // parse response data to create a new ad object
                try {
                    String imageUrl;
                    String destinationUrl;
                    String soundUrl;
                    int visualizeFor;
                    // create an object representing this HTTP response content
                    final JSONObject json = new JSONObject(data.toString());
                    // check if this is an ad containing a video
                    if ("video".equals(json.optString("type"))) {
                        final String videoUrl = json.getString("adVideoURL");
                        final String videoDestinationUrl = json.getString("adDestinationURL");
                        soundUrl = json.optString("soundURL");
                        final int videoTimeout = json.optInt("adVideoTimeout", 0);
                        if (!StringUtils.isValidUrl(videoUrl)) {
                            throw new Exception("invalid video adImgURL value");
                        } else if (!StringUtils.isValidUrl(videoDestinationUrl)) {
                            throw new Exception("invalid video adDestinationURL value");
                        } else {
                            // adVideoTimeout is in seconds; for example 30 gives an expiry delay
                            // of 30000 ms, while 0 or a missing value gives 60000 ms.
                            expiryDelay = videoTimeout > 0 ? 1000L * videoTimeout : 60 * 1000L;
                            ad = new VideoAd();
                            ((VideoAd) ad).setVideoUrl(videoUrl);
                            ((VideoAd) ad).setDestinationUrl(videoDestinationUrl);
                            ((VideoAd) ad).setSoundUrl(soundUrl);
                        }
                    } else {
                        // check if this is an ad containing an image
                        imageUrl = json.getString("adImgURL");
                        destinationUrl = json.getString("adDestinationURL");
                        soundUrl = json.optString("soundURL");
                        // A value that is not a number throws here and is caught below like any
                        // other parse failure.
                        visualizeFor = Integer.parseInt(json.getString("adVisualizeFor"));
                        if (!StringUtils.isValidUrl(imageUrl)) {
                            throw new Exception("invalid banner adImgURL value");
                        } else if (!StringUtils.isValidUrl(destinationUrl)) {
                            throw new Exception("invalid banner adDestinationURL value");
                        } else if (visualizeFor < 1) {
                            // Rejects 0 and negative display times, so a banner's expiry delay is
                            // always at least 2000 ms.
                            throw new Exception("invalid banner adVisualizeFor value");
                        } else {
                            // twice the visibility time
                            expiryDelay = 2L * (visualizeFor * 1000L);
                            ad = new BannerAd();
                            ((BannerAd) ad).setImageUrl(imageUrl);
                            ((BannerAd) ad).setDestinationUrl(destinationUrl);
                            ((BannerAd) ad).setVisualizeFor(visualizeFor);
                            ((BannerAd) ad).setSoundUrl(soundUrl);
                        }
                    }
                    // if a valid ad has been parsed, set its expiration time
                    if (ad != null) {
                        ad.setExpiryTime(SystemClock.elapsedRealtime() + expiryDelay);
                    }
                } catch (Throwable error) {
                    // Any parse failure leaves ad null, so the request is handled as failed below.
                    Log.w(logTag, "error parsing ad details: " + data.toString(), error);
                }
            } catch (Throwable error) {
                Log.w(logTag, "error downloading ad details at URL: " + url, error);
            } finally {
                // close the open HTTP data reader
                IoUtils.closeQuietly(reader);
            }
            // On failure the id leaves pendingAds at once, so the same ad can be requested again
            // immediately.
            if (ad == null) {
                // if no ad data has been retrieved remove the queued request
                synchronized (pendingAds) {
                    pendingAds.remove(request);
                }
            } else {
                request.setAd(ad);
                // schedule a task to remove the ad request from the pending list
                synchronized (pendingAds) {
                    final Runnable task = new TimeoutRemover(request);
                    expiryTasks.put(request, task);
                    // The 60 s hold in pendingAds is fixed and does not depend on the ad's own
                    // expiry delay.
                    mainHandler.postDelayed(task, 60 * 1000L);
                }
                // send the provided ad data to the specified callback
                synchronized (readyAds) {
                    // The listener is read under the readyAds monitor. Because this code runs on
                    // the executor's worker, runOnMainThread always posts the callback.
                    if (AdsManager.this.listener != null) {
                        final AdListener callback = AdsManager.this.listener;
                        AdsManager.this.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAdReady(request);
                            }
                        });
                    } else {
                        // A parked request with the same id is replaced by this newer one, and its
                        // pending removal is cancelled so it cannot remove the replacement early.
                        final int index = readyAds.indexOf(request);
                        if (index >= 0) {
                            final Runnable task = removalTasks.get(request);
                            mainHandler.removeCallbacks(task);
                            readyAds.set(index, request);
                        } else {
                            readyAds.add(request);
                        }
                        // schedule a task to remove the ad request from the "ready" list
                        final Runnable task = new PendingRemover(request);
                        removalTasks.put(request, task);
                        // The request leaves the ready list when its ad expires, using the same
                        // delay that set the ad's expiry time.
                        mainHandler.postDelayed(task, expiryDelay);
                    }
                }
            }
        }
    }

    /**
     * Removes a loaded ad request from the pending list, so that the ad can be requested again.
     */
    private class TimeoutRemover implements Runnable {
        private AdRequest request;

        private TimeoutRemover(AdRequest request) {
            super();
            this.request = request;
        }

        @Override
        public void run() {
            // After this removal, requestAd accepts the id again.
            synchronized (pendingAds) {
                pendingAds.remove(request);
                expiryTasks.remove(request);
            }
        }
    }

    /**
     * Removes an undelivered ad request from the ready list once its ad has expired.
     */
    private class PendingRemover implements Runnable {
        private AdRequest request;

        private PendingRemover(AdRequest request) {
            super();
            this.request = request;
        }

        @Override
        public void run() {
            // Because removal matches by ad id, it removes whichever request for that id is parked
            // at this moment.
            synchronized (readyAds) {
                readyAds.remove(request);
                removalTasks.remove(request);
            }
        }
    }

    /**
     * onAdReady runs on the main thread when the loader delivers. When setListener drains parked
     * requests, it runs on the thread that called setListener.
     */
    public interface AdListener {
        void onAdReady(AdRequest request);
    }
}
