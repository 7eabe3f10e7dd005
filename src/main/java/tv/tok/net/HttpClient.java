/*
 * Fetches HTTP resources through HttpURLConnection, with a disk cache in front of the network. The
 * first fetch runs a lock-guarded setup that builds the shared user agent string and the
 * FileCache. Both fetch overloads end in the four-argument fetchWithOptions. That method serves a
 * fresh cached entry directly, drops one older than maxStaleMs, or revalidates it with conditional
 * headers, where a 304 reuses the cached bytes. A 200 body is either copied into the cache and
 * reread from it, or returned live when caching is off, with interrupt checks between steps.
 */
package tv.tok.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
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

import tv.tok.TokTvConfig;
import tv.tok.cache.FileCache;
import tv.tok.cache.FileCache.Entry;
import tv.tok.progress.ProgressListener;
import tv.tok.util.IoUtils;

public class HttpClient {
	private static final String logTag = TokTvConfig.logTagPrefix + ".HttpClient";

	/**
	 * Result of a fetch: an open stream plus the body length, which is -1 when it is not known.
	 */
	public static class Response {
		private InputStream stream;
		private int contentLength;
		
		public InputStream getStream() {
			return stream;
		}
		public int getContentLength() {
			return contentLength;
		}
	}
	
	public enum Method {
		GET, POST
	};

	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, the size limit handed to the FileCache.
	 */
	private static long maxCacheSize = 50 * 1024 * 1024;
	/**
	 * The literal 30l forces long arithmetic, because 2,592,000,000 ms exceeds Integer.MAX_VALUE
	 * (2,147,483,647) and would overflow as an int.
	 */
	private static long defaultMaxAge = 30l * 24*3600*1000; // 30 day

	/**
	 * Guards the one-time setup of initialized, cache and userAgent, so concurrent first calls
	 * build them once.
	 */
	private static final Object LOCK = new Object();
	
	private static boolean initialized = false;
	private static FileCache cache = null;
	private static String userAgent = null;	

	/**
	 * Builds the user agent once: WebSettings on API 17 and up, otherwise a throwaway WebView. If
	 * the app's metadata holds app_codename and a versionName is readable, it appends "
	 * codename/versionName". Any failure while reading metadata leaves codename null, so nothing
	 * is appended.
	 */
	@TargetApi(17)
	private static void initialize(Context context) {
		String versionName = null;
		synchronized (LOCK) {
			if (!initialized) {
				PackageManager pkgMgr = context.getPackageManager();
				String pkgName = context.getPackageName();
				String codename = null;
				try {
					Bundle appMeta = pkgMgr.getApplicationInfo(pkgName, PackageManager.GET_META_DATA).metaData;
					codename = appMeta.getString("app_codename");
					if (codename != null) {
						try {
							versionName = pkgMgr.getPackageInfo(pkgName, 0).versionName;
						} catch (NameNotFoundException err) {
						}
					}
				} catch (Throwable err) {
					err.printStackTrace();
				}				
				if (Build.VERSION.SDK_INT >= 17) {
					try {
						userAgent = WebSettings.getDefaultUserAgent(context);
					} catch (Throwable err) {
					}
				}
				if (userAgent == null) {
					// Creating a WebView needs a Looper on this thread. Looper.prepare throws if
					// one already exists, hence the check.
					if (Looper.myLooper() == null)
						Looper.prepare();
					userAgent = (new WebView(context)).getSettings().getUserAgentString();
				}
				if (codename != null && versionName != null)
					userAgent += " " + codename + "/" + versionName;
				cache = new FileCache(context, "toktv-http-client", maxCacheSize);
				initialized = true;
			}
		}		
	}
	
	/**
	 * Per-request settings. With the defaults, an entry younger than 60,000 ms is served without
	 * any request. An entry older than 30 days is thrown away, and anything in between is
	 * revalidated. A negative maxAgeMs or maxStaleMs turns that check off.
	 */
	public static class RequestOptions {
		public Method method = Method.GET;
		public Map<String, String> queryParams = null;
		public Map<String, String> headers = null;
		public boolean useCache = true;
		public boolean useNetwork = true;
		public long maxAgeMs = 60000l; // 1 - minute
		public long maxStaleMs = defaultMaxAge;	
	}	
	
	@NonNull
	public static Response fetch(Context context, String url) throws InterruptedException, IOException {
		return fetchWithOptions(context, url, new RequestOptions());
	}
	
	@NonNull
	public static Response fetchWithOptions(Context context, String url,  RequestOptions options) throws InterruptedException, IOException {
		return fetchWithOptions(context, url, options, null);
	}
	
	@NonNull
	public static Response fetchWithOptions(Context context, String url,  RequestOptions options, ProgressListener progressListener) throws InterruptedException, IOException {
		initialize(context);
		
		// Read once, so both age comparisons use the same instant.
		long now = System.currentTimeMillis();
		// The key holds the method, the URL before queryParams are appended, and the queryParams,
		// so requests differing only in queryParams map to different entries.
		String cacheKey = options.method.name() + " " + url
				+ (options.queryParams != null && options.queryParams.size() > 0 ? " " + options.queryParams : "");
		Log.d(logTag, "Request: " + cacheKey);		


		Entry cachedEntry = null;
		if (options.useCache) {
			try {
				// An unreadable entry is removed and treated as a cache miss.
				cachedEntry = cache.get(cacheKey);
			} catch (IOException e) {
				e.printStackTrace();
				cache.remove(cacheKey);
			}
		}

		checkInterrupted();
		
		if (cachedEntry != null ) {
			Log.d(logTag, "Cache entry found for \"" + cacheKey + "\"");
			// Example with the defaults: an entry written 45,000 ms ago passes, since 45,000 <=
			// 60,000. One written 90,000 ms ago fails this test, is not older than 2,592,000,000
			// ms, and so goes to revalidation.
			if (options.maxAgeMs > -1 && now - cachedEntry.getLastModified() <= options.maxAgeMs) {
				Log.d(logTag, "No request will be performed, using fresh cache contents");
				Response ret = new Response();
				ret.stream = cachedEntry.getStream();
				ret.contentLength = -1;
				// Length is stored only when the network reported a non-negative length. A
				// non-numeric value stays at -1, and any value below -1 is clamped.
				if (cachedEntry.getHeaders().containsKey("Length")) {
					try {
						ret.contentLength = Integer.parseInt(cachedEntry.getHeaders().get("Length"));
					} catch (NumberFormatException e) {}
					if (ret.contentLength < -1)
						ret.contentLength = -1;
				}					
				return ret;
			} else if (options.maxStaleMs > -1 && now - cachedEntry.getLastModified() > options.maxStaleMs) {
				Log.d(logTag, "Cache entry found, but it is discarded since too old");
				// Dropping the entry here also means no conditional headers are sent, so the
				// server must return a full body.
				IoUtils.closeQuietly(cachedEntry.getStream());
				cachedEntry = null;
			} else {
				Log.d(logTag, "Cache entry found, but its validity has to be checked with the server");
			}
		}				
				
		String params = null;
		// Form-encodes the params in map iteration order; for example {q: "a b", n: "1"} can give
		// "q=a+b&n=1".
		if (options.queryParams != null && options.queryParams.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> params_ : options.queryParams.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(params_.getKey(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(params_.getValue(), "UTF-8"));
			}
			params = sb.toString();
		}
		if (params != null && Method.GET.equals(options.method)) {
			int parmSepIndex = url.indexOf('?');
			if (parmSepIndex == -1)
				url += "?" + params;
			else if (parmSepIndex == url.length() - 1)
				url += params;
			else
				url += "&" + params;
		}
		checkInterrupted();
		// Reached whenever no fresh entry was returned, including when an entry exists but still
		// needs revalidation.
		if (options.useNetwork == false)
			throw new IOException("useNetwork is false, but no local copy in cache is found");
				
		// Do request and manage client side caching
		HttpURLConnection.setFollowRedirects(true);
		// Redirects are followed, and both connect and read time out after 10 seconds.
		final HttpURLConnection conn = (HttpURLConnection) (new URL(url).openConnection());
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod(options.method.name());
		Locale locale = Locale.getDefault();
		String acceptLang = locale.getLanguage();
		if (acceptLang != null && acceptLang.length() > 0) {
			String country = locale.getCountry();
			if (country != null && country.length() > 0)
				acceptLang += "-" + country.toUpperCase(locale) + "," + acceptLang + ";q=0.8";
			conn.setRequestProperty("Accept-Language", acceptLang);
		}
		conn.setRequestProperty("User-Agent", userAgent);
		// Revalidation reuses the server's own Date and Etag values stored with the entry.
		if (cachedEntry != null) {
			Map<String, String> headers = cachedEntry.getHeaders();
			if (headers != null) {
				String date = headers.get("Date");
				if (date != null) {
					conn.setRequestProperty("If-Modified-Since", date);
					Log.d(logTag, "Client request If-Modified-Since header value: " + date);
				}
				String etag = headers.get("Etag");
				if (etag != null) {
					conn.setRequestProperty("If-None-Match", etag);
					Log.d(logTag, "Client request If-None-Match header value: " + etag);
				}
			}
		}
		conn.setRequestProperty("Cache-Control", "max-age=0");

		// Caller headers are set last, so they replace any default header of the same name.
		if (options.headers != null && options.headers.size() > 0) {
			for (Map.Entry<String, String> headers: options.headers.entrySet()) {
				conn.setRequestProperty(headers.getKey(), headers.getValue());
			}
		}
		
		// URLEncoder output is plain ASCII, so the writer's default charset does not alter it. The
		// body must be written before getResponseCode sends the request.
		if (params != null && Method.POST.equals(options.method)) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
				out.write(params);
				out.flush();
			} finally {
				IoUtils.closeQuietly(out);				
			}
		}
		checkInterrupted();
		int responseCode = conn.getResponseCode();

		if (cachedEntry != null) {
			// A 304 returns the cached body, with its length worked out as on the fresh-cache
			// path.
			if (responseCode == 304) {
				Log.d(logTag, "Cache entry has been validated by the server, using cached contents");
				cachedEntry.touch();
				Response ret = new Response();
				ret.stream = cachedEntry.getStream();
				ret.contentLength = -1;
				if (cachedEntry.getHeaders().containsKey("Length")) {
					try {
						ret.contentLength = Integer.parseInt(cachedEntry.getHeaders().get("Length"));
					} catch (NumberFormatException e) {}
					if (ret.contentLength < -1)
						ret.contentLength = -1;
				}					
				return ret;					
			} else {
				Log.d(logTag, "Cache entry has not been validated by the server, new contents will be downloaded");				
			} 
		}
		// Any other status releases the cached stream before the new body is handled.
		if (cachedEntry != null)
			IoUtils.closeQuietly(cachedEntry.getStream());
		
		// Only 200 is accepted; other success codes such as 204 or 206 also throw.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("response code " + responseCode);
		}

		int contentLength = conn.getContentLength();
		
		// Progress reports 5 before the download and 100 after caching. In between, the download
		// is mapped through subRange(5, 100).
		if (options.useCache) {
			if (progressListener != null)
				progressListener.setProgress(5);
			
			// Store received contents in local cache
			Map<String, String> newHeaders = new HashMap<String, String>();
			if (contentLength >= 0)
				newHeaders.put("Length", String.valueOf(contentLength));
			
			String date = conn.getHeaderField("Date");
			String etag = conn.getHeaderField("Etag");
			Log.d(logTag, "Server response Date header value: " + date);
			Log.d(logTag, "Server response Etag header value: " + etag);
			
			if (date != null)
				newHeaders.put("Date", date);
			if (etag != null)
				newHeaders.put("Etag", etag);
			
			InputStream inStream = null;
			OutputStream outStream = null;
			
			try {
				inStream = conn.getInputStream();
				// The new Date, Etag and Length headers are stored with the entry, so later
				// requests can revalidate it and report its size.
				outStream = cache.edit(cacheKey, newHeaders);
				
				ProgressListener dloadProgressListener = (progressListener != null ? progressListener.subRange(5, 100) : null);
				int totalRead = 0;
                byte[] buffer = new byte[1024];    
                while (true) {
                    int read = inStream.read(buffer);  
                    if (read == -1)
                    	break;
                    checkInterrupted();
                    outStream.write(buffer, 0, read);    
                    totalRead += read;
                    if (contentLength > 0 && dloadProgressListener != null)
                    	dloadProgressListener.setProgress(Math.round(totalRead * 100.0f / contentLength));
                }  				
			} catch (InterruptedException e) {
				// Interruption passes through unchanged, while every other failure is wrapped in
				// an IOException.
				throw e;
			} catch (Exception e) {
				Log.w(logTag, "error while reading response body", e);
				throw new IOException("error while reading response body", e);
			} finally {
				IoUtils.closeQuietly(inStream);
				IoUtils.closeQuietly(outStream);
			}
	
			Log.d(logTag, "Cache entry has been created or updated for " + cacheKey);
			checkInterrupted();

			if (progressListener != null)
				progressListener.setProgress(100);

			Response ret;
			try {
				ret = new Response();
				// The network body has been used up writing the cache, so the caller reads the
				// stored copy. Any failure here, including a missing entry, becomes an
				// IOException.
				ret.stream = cache.get(cacheKey).getStream();
				ret.contentLength = contentLength;
			} catch (Exception e) {
				throw new IOException("unable to retrieve fresh cache entry!");
			}
			return ret;
			
		} else {
			try {
				Response ret = new Response();
				// Without caching the live connection stream is returned, and the connection stays
				// open for the caller to read.
				ret.stream = conn.getInputStream();
				ret.contentLength = contentLength;
				return ret;
			} catch (Exception e) {
				Log.w(logTag, "error while reading response body", e);
				throw new IOException("error while reading response body", e);
			}
		}
	}
	
	/**
	 * Thread.interrupted clears the flag, so the exception thrown here carries the interruption
	 * instead.
	 */
	private static void checkInterrupted() throws InterruptedException {
		if (Thread.interrupted())
			throw new InterruptedException();
	}

}
