/*
 * Fetches a configuration string by POSTing form parameters from SdkSettings to a fixed URL.
 * fetchRemoteConfig makes up to three attempts through postRequest and returns the first non-null
 * body, or null after all three fail. postRequest sets 15-second connect and read timeouts and
 * adds a header holding a decoded prefix plus Base64 of a built-in string. It yields a body only
 * for HTTP 200 that is not a reserved value.
 */
package com.elrario.sdk.c.storage;

import android.util.Base64;

import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class RemoteConfigFetcher {
	private static final byte[] ENCODED = {};
	private static int seed = 160;

	public final String fetchRemoteConfig() {
		Logger2.info(decode(ENCODED[28], ENCODED[69], 92), decode(ENCODED[28], ENCODED[142], ENCODED[97]));

		// x runs 0 to 2 and the warning prints x + 1, so attempts are numbered 1 to 3. The sleep
		// is skipped after attempt 3, so at most 20 seconds are spent waiting between tries.
		for (int x = 0; x < 3; ++x) {
			String result = postRequest();
			if (result != null) { //done

				return result;
			}
			Logger2.warn(decode(ENCODED[28], ENCODED[69], 92),
					decode(-ENCODED[16], ENCODED[100] - 1, (ENCODED[100] - 1) | 0x5a) + (x + 1)
							+ decode(ENCODED[73], ENCODED[60], ENCODED[60] | 0x75));
			if (x < 2) {
				SdkUtils.sleepSeconds(10);
			}
		}

		Logger2.warn(decode(ENCODED[28], ENCODED[69], 92), decode(-ENCODED[148], -ENCODED[148] - 1, seed | 0x40));
		return null;
	}

	private static String postRequest() {
		String serialized = null;

		HttpClient httpClient;
		HttpPost httpPost;
		// Any failure while building the request, including from buildParams or the form encoding,
		// logs an error and returns null, which counts as a failed attempt.
		try {
			String encPacket = decode(ENCODED[94], ENCODED[100], ENCODED[60])
					+ Base64.encodeToString(decode(ENCODED[90], 65, 138).getBytes(), Base64.NO_WRAP);

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);

			httpClient = new DefaultHttpClient(httpParams);
			httpPost = new HttpPost(decode(ENCODED[70], ENCODED[114] + 1, seed | 9));

			httpPost.addHeader(decode(ENCODED[5], ENCODED[100] - 1, (ENCODED[100] - 1) | 0x94), encPacket);

			ArrayList params = SdkSettings.INSTANCE.buildParams();

			httpPost.setEntity(new UrlEncodedFormEntity(params));

		} catch (Exception e) {
			Logger2.error(decode(ENCODED[28], ENCODED[69], 92), decode(ENCODED[50], 48, seed >>> 2));
			return serialized;
		}

		HttpResponse response = null;
		ByteArrayOutputStream out = null;
		try {
			Logger2.info(decode(ENCODED[28], ENCODED[69], 92), decode(ENCODED[50], ENCODED[69] - 1, 29) + httpPost.getURI());
			response = httpClient.execute(httpPost);

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// A non-200 status leaves serialized null, so fetchRemoteConfig retries.
			if (statusCode == HttpStatus.SC_OK) {
				out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);

				out.close();
				// toString uses the platform default charset to turn the body bytes into text.
				serialized = out.toString();

				// A body equal to this reserved value is treated as no configuration and becomes
				// null, which triggers another attempt.
				if (serialized.equals(decode(ENCODED[60], ENCODED[60] | 0x25, 142))) {
					serialized = null;
				}
			}
		} catch (Exception e) {
			Logger2.warn(decode(ENCODED[28], ENCODED[69], 92), decode(ENCODED[228] - 1, ENCODED[22], 74));
		} finally {
			// Closing the entity stream releases the connection. If execute failed and response is
			// null, the resulting exception is swallowed here.
			try {
				response.getEntity().getContent().close();
			} catch (Exception e) {
				// nothing
			}
		}

		return serialized;
	}

	// decodes a string from the encoded table
	private static String decode(int lengthBase, int first, int index) {
		// Output length is lengthBase + 5, for example 0 gives 5 characters. The first byte is
		// first + 32, and each later byte adds table[pos] to the previous one, with pos starting
		// at 228 - index.
		int value = first + 32;
		byte[] table = ENCODED;
		int length = lengthBase + 5;
		int count = -1;
		int pos = 228 - index;
		byte[] out = new byte[length];
		int last = length - 1;
		while (true) {
			count++;
			out[count] = (byte) value;
			if (count == last) {
				return new String(out, 0).intern();
			}
			value += table[pos];
			pos++;
		}
	}
}
