/*
 * Downloads the remote configuration over HTTP and copies one string field of the JSON reply into
 * the shared Metrics object. fetchWithRetry makes up to three calls to fetchOnce and sleeps ten
 * seconds after each failed attempt except the last, then reports whether any attempt succeeded.
 * fetchOnce builds a fresh client with 15-second connect and read timeouts against the endpoint
 * held by SdkSettings and accepts only status 200. On success it sets provider, an accuracy of 1
 * and the current timestamp. The failure paths inside fetchOnce log and return false instead of
 * throwing.
 */
package com.elrario.sdk.config2;

import com.elrario.sdk.config.Metrics;
import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public final class ConfigFetcher {
	private static final int MAX_FETCH_RETRIES = 3;
	private static final int CONFIG_FETCH_RETRY_DELAY_SECS = 10;

	/**
	 * Returns true on the first successful fetch. In the worst case it sleeps twice, about 20
	 * seconds plus request time, before returning false. A false result and an exception are
	 * treated the same way.
	 */
	public final boolean fetchWithRetry(Metrics config) {
		for (int i = 0; i < MAX_FETCH_RETRIES; i++) {
			try {
				if (fetchOnce(config)) {
					return true;
				}
				// The last attempt skips the sleep, so a final failure returns at once.
				if (i < MAX_FETCH_RETRIES - 1) {
					SdkUtils.sleepSeconds(CONFIG_FETCH_RETRY_DELAY_SECS);
				}
			} catch (Exception e) {
			    Logger2.warn(decode(encodedStrings[78], encodedStrings[8], encodedStrings[26]), decode(82, encodedStrings[20], offset + 5));
				if (i < MAX_FETCH_RETRIES - 1) {
					SdkUtils.sleepSeconds(CONFIG_FETCH_RETRY_DELAY_SECS);
				}
			}
		}
		return false;
	}

	private final static byte[] encodedStrings = {};
	private static int offset = 0x20;
	/**
	 * Rebuilds a string from the byte table. The keys give the length, the start index and the
	 * first byte, and each later byte is the previous one plus the next table entry. The result is
	 * interned.
	 */
	private static String decode(int indexKey, int lengthKey, int valueKey) {
		int length = -lengthKey + 22;
		int index = -indexKey + 85;
		byte[] out = new byte[length];
		int pos = 0;
		byte[] data = encodedStrings;

		int value = 0x66 - valueKey;
		while(true) {
			index++;
			out[pos++] = (byte)value;
			if (pos == length) {
				return (new String(out, 0)).intern();
			}
			value = value + ((int)data[index]);
		}
	}
	/**
	 * Makes a single attempt. It returns false on setup failure, a non-200 status, an unreadable
	 * body or JSON without the expected string field. Config is written only on the success path.
	 */
	private static boolean fetchOnce(Metrics config) {
		DefaultHttpClient httpClient;
		HttpGet httpGet;
		HttpResponse response;
		BasicHttpParams params;
		ByteArrayOutputStream baos = null;
		response = null;
		try {
			params = new BasicHttpParams();
			// Both timeouts are in milliseconds, so a stalled server costs at most about 15
			// seconds per phase.
			HttpConnectionParams.setConnectionTimeout(params, 15000);
			HttpConnectionParams.setSoTimeout(params, 15000);
			httpClient = new DefaultHttpClient(params);
			httpGet = new HttpGet(SdkSettings.INSTANCE.getRemoteConfig().endpointUrl);
		} catch (Exception e) {
			Logger2.warn(decode(encodedStrings[78], encodedStrings[8], encodedStrings[26]), decode(offset | 0xb, -encodedStrings[28], 22));
			return false;
		}
		try {
			Logger2.debug(decode(encodedStrings[78], encodedStrings[8], encodedStrings[26]), new StringBuilder(decode(encodedStrings[5], -encodedStrings[28], -encodedStrings[1])).append(httpGet.getURI()).toString());
			response = httpClient.execute(httpGet);
			// Any status other than 200 counts as failure, and the finally block still closes the
			// body stream.
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			baos = new ByteArrayOutputStream();
			response.getEntity().writeTo(baos);
			baos.close();
			String responseString = baos.toString();
			try {
				Object json = new JSONObject(responseString);
				// The lookup and cast happen before any field is written. A missing or non-string
				// value therefore leaves config unchanged and falls to the catch below.
				config.provider = (String)(((JSONObject)json).get(decode(offset, -encodedStrings[28], encodedStrings[8])));
				// Accuracy 1 marks a provider taken from the remote config, distinct from the 0, 2
				// and 3 that RegionResolver assigns.
				config.accuracy = 1;
				config.timestamp = System.currentTimeMillis();
				Logger2.debug(decode(encodedStrings[78], encodedStrings[8], encodedStrings[26]), new StringBuilder(decode(offset | 0x11, encodedStrings[15], encodedStrings[5])).append(config.provider).toString());
				return true;
			} catch (Exception e) {
				Logger2.warn(decode(encodedStrings[78], encodedStrings[8], encodedStrings[26]), responseString);
				return false;
			}
		} catch (Exception e) {
			StringBuilder stringBuilder2 = new StringBuilder(decode(21, encodedStrings[5], offset));
			StringWriter stringWriter = new StringWriter();
			// The full stack trace is appended to the warning text.
			e.printStackTrace(new PrintWriter(stringWriter));
			Logger2.warn(decode(encodedStrings[78], encodedStrings[8], encodedStrings[26]), stringBuilder2.append(stringWriter.toString()).toString());
			return false;
		} finally {
			// Closing the content stream releases the connection. When response is null or has no
			// entity, the resulting exception is swallowed.
			try {
				response.getEntity().getContent().close();

			} catch (Exception e) {
			}
		}
	}
}
