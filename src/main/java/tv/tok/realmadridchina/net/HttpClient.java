/*
 * Performs GET or POST requests through HttpURLConnection, backed by a FileCache created on first
 * use together with a user-agent string. execute encodes the params and builds a cache key from
 * method, URL and params. It then reads any cached entry and either returns it when fresh,
 * revalidates it with If-Modified-Since/If-None-Match when stale, or drops it when too old. A 304
 * returns the cached body. A 200 is streamed into the cache and returned by re-reading the cache
 * entry, or returned straight from the connection when caching is off. Thread interruption is
 * checked between steps and turned into InterruptedException.
 */
package tv.tok.realmadridchina.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.tok.realmadridchina.util.IoUtils;

public class HttpClient {

    /**
     * Guards one-time initialization; initialized, cache and userAgent are written only while
     * holding it.
     */
    private static final Object lock = new Object();
    private static boolean initialized = false;
    private static FileCache cache = null;
    private static String userAgent = null;

    public enum Method {
        GET, POST
    }

    public static abstract class ProgressListener {

        /**
         * Private, so only HttpClient code can trigger progress; subclasses only implement
         * onProgress.
         */
        private void reportProgress(int percent) {
            onProgress(percent);
        }

        /**
         * Maps a child 0–100 scale onto start–end of this listener. Example: start 5, end 100,
         * child reports 50 → 5 + round(95 × 50 / 100) = 5 + round(47.5) = 53.
         */
        private ProgressListener subRange(final int start, final int end) {
            return new ProgressListener() {
                @Override
                protected void onProgress(int percent) {
                    HttpClient.ProgressListener.this.reportProgress(
                            start + Math.round(((float) (end - start) * percent) / 100));
                }
            };
        }

        protected abstract void onProgress(int percent);
    }

    public static class Request {

        public HttpClient.Method method = HttpClient.Method.GET;
        public Map<String, String> params = null;
        public Map<String, String> headers = null;
        /**
         * With useCache false, execute neither reads the cache nor stores the response.
         */
        public boolean useCache = true;
        public boolean useNetwork = true;
        /**
         * Default freshness window is 60000 ms (one minute); a value of -1 or below skips the
         * fresh-cache shortcut.
         */
        public long maxAgeMs = 1000 * 60;
        /**
         * Entries older than this (default 30 days) are dropped instead of revalidated; -1 or
         * below keeps any age eligible for revalidation.
         */
        public long maxStaleMs = 1000L * 60 * 60 * 24 * 30;

        public Request() {
        }
    }

    public static class Response {

        private InputStream stream;
        private int contentLength;

        public InputStream getStream() {
            return this.stream;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void initialize(Context context) {
        synchronized (HttpClient.lock) {
            if (!HttpClient.initialized) {

                PackageManager pm = context.getPackageManager();
                String pkgName = context.getPackageName();

                ApplicationInfo appInfo = null;
                String pkgVersion = null;
                String appCodename = null;

                try {
                    appInfo = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                    appCodename = appInfo.metaData.getString("app_codename");
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (appCodename != null) {
                    try {
                        PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                        pkgVersion = pi.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // WebSettings.getDefaultUserAgent exists only from API 17; any failure leaves
                // userAgent null so the WebView fallback runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        HttpClient.userAgent = WebSettings.getDefaultUserAgent(context);
                    } catch (Throwable t) {
                    }
                }

                if (HttpClient.userAgent == null) {
                    // The WebView fallback is built on the calling thread, which gets a Looper
                    // prepared first when it has none.
                    if (Looper.myLooper() == null) Looper.prepare();
                    HttpClient.userAgent = new WebView(context).getSettings().getUserAgentString();
                }

                // Appends " codename/versionName" to the platform user agent only when both values
                // were found.
                if (appCodename != null && pkgVersion != null) {
                    HttpClient.userAgent += " " + appCodename + "/" + pkgVersion;
                }

                // Limit is 30 × 1024 × 1024 = 31457280 bytes; trimming starts above it and stops
                // at 75% of it.
                HttpClient.cache = new FileCache(
                        context,
                        "acme-http-client",
                        30 /** MB */ * 1024 * 1024);
                HttpClient.initialized = true;
            }
        }
    }

    @NonNull
    public static Response execute(Context context, String url, Request request) throws InterruptedException, IOException {
        return HttpClient.execute(context, url, request, null);
    }

    @NonNull
    public static Response execute(Context context, String url, Request request, ProgressListener listener) throws InterruptedException, IOException {

        HttpClient.initialize(context);

        final long nowMs = System.currentTimeMillis();

        // Building request parameters string (if any)
        String paramsString = null;

        if (request.params != null && request.params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : request.params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            paramsString = sb.toString();
        }

        // Getting cache key for request result
        String cacheKey = (request.method.name() + " " + url + (paramsString != null ? " " + paramsString : ""));
        // The key above includes the params string, so requests that differ only in params get
        // separate cache entries.
        Log.d("RMC.HttpClient", "Request: " + cacheKey);

        // Checking request cache
        FileCache.CacheEntry cacheEntry = null;

        // An unreadable entry, such as one with a corrupt header, is logged and deleted, and the
        // request continues as though nothing was cached.
        if (request.useCache) {
            try {
                cacheEntry = HttpClient.cache.readEntry(cacheKey);
            } catch (IOException e) {
                e.printStackTrace();
                HttpClient.cache.remove(cacheKey);
            }
        }

        HttpURLConnection uc;
        int responseCode;

        // Everything up to the response code is in this try so that any failure or interruption
        // closes the cached stream before rethrowing.
        try {
        // Checking thread status
        HttpClient.checkInterrupted();

        if (cacheEntry != null) {
            Log.d("RMC.HttpClient", "Cache entry found for \"" + cacheKey + "\"");

            // Age is measured from the file's modification time. Example: maxAgeMs 60000 and an
            // entry written 30 s ago → 30000 ≤ 60000, so it is returned without any network
            // access. A missing or unparsable Length header yields -1.
            if (request.maxAgeMs > -1 && (nowMs - cacheEntry.getLastModified()) <= request.maxAgeMs) {
                Log.d("RMC.HttpClient", "No request will be performed, using fresh cache contents");
                Response response = new Response();
                response.stream = cacheEntry.getStream();
                response.contentLength = -1;

                if (cacheEntry.getHeaders().containsKey("Length")) {
                    try {
                        response.contentLength = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
                    } catch (NumberFormatException e) {
                    }

                    if (response.contentLength < -1) {
                        response.contentLength = -1;
                    }
                }

                return response;
            }

            // With defaults, a 2-hour-old entry is revalidated and a 31-day-old one is closed and
            // dropped for a full download.
            if (request.maxStaleMs > -1 && (nowMs - cacheEntry.getLastModified()) > request.maxStaleMs) {
                Log.d("RMC.HttpClient", "Cache entry found, but it is discarded since too old");
                IoUtils.closeQuietly(cacheEntry.getStream());
                cacheEntry = null;
            } else {
                Log.d("RMC.HttpClient", "Cache entry found, but its validity has to be checked with the server");
            }
        }

        // If performing GET, params are appended to the URL
        if (paramsString != null && Method.GET.equals(request.method)) {
            int qmPos = url.indexOf('?');
            if (qmPos == -1) url = url + '?' + paramsString;
            else if (qmPos == (url.length() - 1)) url = url + paramsString;
            else url = url + '&' + paramsString;
        }

        // Cancel if thread interrupted
        HttpClient.checkInterrupted();

        // Performing network connection (if allowed)
        if (!request.useNetwork) {
            // Also reached when a stale entry exists but needs revalidation; that entry is not
            // returned, and the catch below closes its stream.
            throw new IOException("useNetwork is false, but no local copy in cache is found");
        }

        // This is a static HttpURLConnection setting, so it applies to every connection in the
        // process, not just this one.
        HttpURLConnection.setFollowRedirects(true);
        uc = (HttpURLConnection) new URL(url).openConnection();
        uc.setConnectTimeout(10 * 1000);
        uc.setReadTimeout(10 * 1000);

        // Setting method
        uc.setRequestMethod(request.method.name());

        // Setting Accept-Language header
        Locale locale = Locale.getDefault();
        // Example: locale es_ES → "es-ES,es;q=0.8"; a locale with no country sends just "es"; an
        // empty language sends no header.
        String language = locale.getLanguage();
        if (language != null && language.length() > 0) {
            String country = locale.getCountry();

            if (country != null && country.length() > 0) {
                language += '-' + country.toUpperCase(locale) + ',' + (language + ";q=0.8");
            }

            uc.setRequestProperty("Accept-Language", language);
        }

        // Setting user agent
        uc.setRequestProperty("User-Agent", HttpClient.userAgent);

        // Reconstructing headers for cached entry (if exists)
        if (cacheEntry != null) {
            Map<String, String> cacheHeaders = cacheEntry.getHeaders();

            if (cacheHeaders != null) {
                String value;

                value = cacheHeaders.get("Date");
                if (value != null) {
                    // The stored server Date is sent as If-Modified-Since and the stored Etag as
                    // If-None-Match, letting the server answer 304.
                    uc.setRequestProperty("If-Modified-Since", value);
                    Log.d("RMC.HttpClient", "Client request If-Modified-Since header value: " + value);
                }

                value = cacheHeaders.get("Etag");
                if (value != null) {
                    uc.setRequestProperty("If-None-Match", value);
                    Log.d("RMC.HttpClient", "Client request If-None-Match header value: " + value);
                }
            }
        }

        // Set before the caller's headers, so request.headers can replace this value as well as
        // User-Agent and Accept-Language.
        uc.setRequestProperty("Cache-Control", "max-age=0");

        if (request.headers != null) {
            if (request.headers.size() > 0) {
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    uc.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }

        // If performing POST we have to write params (if any)
        if ((paramsString != null) && (Method.POST.equals(request.method))) {

            // Set after the caller's headers, so a POST with params always sends this
            // Content-Type. The body is the same encoded string used in the cache key.
            uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            uc.setDoOutput(true);

            BufferedWriter wr = null;

            try {
                wr = new BufferedWriter(new OutputStreamWriter(uc.getOutputStream()));
                wr.write(paramsString);
                wr.flush();
            } finally {
                IoUtils.closeQuietly(wr);
            }
        }

        // Cancel if thread interrupted
        HttpClient.checkInterrupted();

        // Getting server response (would stall until request is complete)
        responseCode = uc.getResponseCode();
        } catch (InterruptedException e) {
            // Until a 304 reuses it, the cached stream is still open, so an early exit releases it.
            if (cacheEntry != null) IoUtils.closeQuietly(cacheEntry.getStream());
            throw e;
        } catch (IOException e) {
            if (cacheEntry != null) IoUtils.closeQuietly(cacheEntry.getStream());
            throw e;
        } catch (RuntimeException e) {
            if (cacheEntry != null) IoUtils.closeQuietly(cacheEntry.getStream());
            throw e;
        }

        // On 304, touch() refreshes the entry's time, so later calls within maxAgeMs skip the
        // network entirely.
        if (cacheEntry != null) {

            // If server returned 304, we can use cached value (if exists)!
            if (responseCode == 304) {
                Log.d("RMC.HttpClient", "Cache entry has been validated by the server, using cached contents");
                cacheEntry.touch();

                Response response = new Response();
                response.stream = cacheEntry.getStream();
                response.contentLength = -1;

                if (cacheEntry.getHeaders().containsKey("Length")) {
                    try {
                        response.contentLength = Integer.parseInt(cacheEntry.getHeaders().get("Length"));
                    } catch (NumberFormatException e) {
                    }

                    if (response.contentLength < -1) {
                        response.contentLength = -1;
                    }
                }

                return response;
            } else {
                Log.d("RMC.HttpClient", "Cache entry has not been validated by the server, new contents will be downloaded");
            }
        }

        // Cached entry was not validated, discard it if it exists
        if (cacheEntry != null) {
            // Any other status means the cached copy is not used; its file stays on disk until
            // overwritten or trimmed.
            IoUtils.closeQuietly(cacheEntry.getStream());
        }

        // Cancel on errors
        if (responseCode != 200)
            throw new IOException("response code " + responseCode);

        // Only a 200 gets this far; -1 means the server gave no length, and then no Length header
        // is cached.
        int contentLength = uc.getContentLength();

        // If we can proceed with cache
        if (request.useCache) {

            // Progress scale: 5 once the response has arrived, 5–100 during the download, then a
            // final 100.
            if (listener != null) {
                listener.reportProgress(5);
            }

            // Creating headers collection for cache entry
            Map<String, String> headers = new HashMap<String, String>();
            // The Length, Date and Etag values stored here are what later fresh-cache and
            // revalidation paths read back.
            if (contentLength >= 0)
                headers.put("Length", String.valueOf(contentLength));

            String rspDate = uc.getHeaderField("Date");
            String rspEtag = uc.getHeaderField("Etag");

            Log.d("RMC.HttpClient", "Server response Date header value: " + rspDate);
            Log.d("RMC.HttpClient", "Server response Etag header value: " + rspEtag);

            if (rspDate != null) {
                headers.put("Date", rspDate);
            }
            if (rspEtag != null) {
                headers.put("Etag", rspEtag);
            }

            InputStream in = null;
            OutputStream out = null;
            boolean complete = false;

            // The body is copied in 1 KB chunks, with an interruption check before each write.
            try {
                in = uc.getInputStream();
                out = HttpClient.cache.openForWrite(cacheKey, headers);
                byte[] chunk = new byte[1024];
                int read;
                int count = 0;

                ProgressListener rangeListener = null;

                if (listener != null) {
                    rangeListener = listener.subRange(5, 100);
                }

                while ((read = in.read(chunk)) != -1) {
                    HttpClient.checkInterrupted();
                    out.write(chunk, 0, read);
                    count += read;

                    if ((contentLength > 0) && (rangeListener != null)) {
                        // Example: contentLength 2000 and 1000 bytes read → 50, which the
                        // sub-range turns into 53 for the caller's listener.
                        rangeListener.reportProgress(Math.round(((float) count * 100) / contentLength));
                    }
                }
                complete = true;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure, including one from the cache writer, is wrapped as an
                // IOException; an interruption is rethrown unchanged.
                Log.w("RMC.HttpClient", "error while reading response body", e);
                throw new IOException("error while reading response body", e);
            } finally {
                // Closing out publishes the temp file as the cache entry even after a failure,
                // because the failed flag is not set here. The remove below then deletes that
                // partial entry.
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(out);
                if (!complete && out != null) HttpClient.cache.remove(cacheKey);
            }

            Log.d("RMC.HttpClient", "Cache entry has been created or updated for " + cacheKey);

            HttpClient.checkInterrupted();
            if (listener != null) {
                listener.reportProgress(100);
            }

            // The response is read back from the new cache file; if readEntry returns null or
            // throws, the catch reports it as an IOException.
            try {
                Response response = new Response();

                // Referencing the fresh cache entry for reading
                response.stream = HttpClient.cache.readEntry(cacheKey).getStream();
                response.contentLength = contentLength;
                return response;
            } catch (Exception e) {
                throw new IOException("unable to retrieve fresh cache entry!");
            }
        } else {
            // Without the cache, the connection's own stream is returned and the caller's reads
            // drive the download.
            try {
                Response response = new Response();
                response.stream = uc.getInputStream();
                response.contentLength = contentLength;
                return response;
            } catch (Exception e) {
                Log.w("RMC.HttpClient", "error while reading response body", e);
                throw new IOException("error while reading response body", e);
            }
        }
    }

    /**
     * Thread.interrupted() also clears the flag, so the interruption is reported once, as this
     * exception.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();
    }
}
