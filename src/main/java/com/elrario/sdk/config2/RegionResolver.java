/*
 * Sets the provider and accuracy on a Metrics object from the best source available. A supplied id
 * comes first; otherwise an existing provider is kept, then the device locale's country, then a
 * built-in fallback. The timestamp is refreshed on every call, even when nothing else changes.
 */
package com.elrario.sdk.config2;

import android.text.TextUtils;

import com.elrario.sdk.config.Metrics;
import com.elrario.sdk.log.Logger2;

import java.util.Locale;

public final class RegionResolver {
	// accuracy: 0 = id passed in, 2 = device locale, 3 = fallback value
	public static void resolveRegion(String regionId, Metrics config) {
		// A supplied non-empty id overrides whatever provider config already holds.
		if(regionId != null && !TextUtils.isEmpty(regionId)) {
			Logger2.debug(decode(encodedStrings[18], encodedStrings[17] + 1, encodedStrings[8] + 1), new StringBuilder(decode(encodedStrings[14], encodedStrings[15], -encodedStrings[8])).append(regionId).toString());
			config.accuracy = 0;
			config.provider = regionId;
		}
		// After an id has been applied this check fails. The locale branch therefore runs only
		// when no id was given and config had no provider.
		if(TextUtils.isEmpty(config.provider)) {
			// getCountry returns an empty string for a locale with no country, such as a
			// language-only locale, which leads to the fallback branch.
			String iso31661Country = Locale.getDefault().getCountry();
			String region = iso31661Country;
			if(iso31661Country != null && !TextUtils.isEmpty(iso31661Country)) {
				Logger2.debug(decode(encodedStrings[18], encodedStrings[17] + 1, encodedStrings[8] + 1), new StringBuilder(decode(encodedStrings[18] - 1, encodedStrings[18] - 1 - 3, encodedStrings[12])).append(iso31661Country).toString());
				config.accuracy = 2;
			} else {
				region = decode(encodedStrings[15] + 1, encodedStrings[47], encodedStrings[12]);
				config.accuracy = 3;
				Logger2.debug(decode(encodedStrings[18], encodedStrings[17] + 1, encodedStrings[8] + 1), new StringBuilder(decode(encodedStrings[8] + 1, (encodedStrings[8] + 1) | 0x1e, -encodedStrings[8])).append(region).toString());
			}
			config.provider = region;
		}
		config.timestamp = System.currentTimeMillis();
	}
	private final static byte[] encodedStrings = {};
	/**
	 * The first byte comes from valueKey, and each next byte adds the following table entry minus
	 * one. The result is interned.
	 */
	private static String decode(int lengthKey, int indexKey, int valueKey) {
		int value = 67 + 3 * valueKey;
		int length = -lengthKey + 17;
		int index = -indexKey + 46;
		byte[] out = new byte[length];
		int pos = -1;
		byte[] data = encodedStrings;
		while(true) {
			pos++;
			index++;
			out[pos] = (byte) value;
			if (pos == length - 1) {
				return (new String(out, 0)).intern();
			}
			value += ((int)data[index]) - 1;
		}
	}
}
