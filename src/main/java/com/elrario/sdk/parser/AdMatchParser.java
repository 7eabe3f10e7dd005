/*
 * Builds an AdMatch from a JSON object by copying seven optional fields through its setters. Each
 * key and log text is rebuilt at call time by decodeString from the class's byte table, once for
 * the isNull check and again for the read. Any exception while reading is logged with its stack
 * trace, and the method then returns null rather than a partly filled object.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.log.Logger2;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

final class AdMatchParser {
	private static final byte[] encodedStrings = {};

	
	public static AdMatch parseAdMatch(JSONObject obj) {
		
		
		final String TAG = decodeString(encodedStrings[15], encodedStrings[15] - 4, encodedStrings[3]);
		
		Logger2.debug(TAG,  decodeString(encodedStrings[8], encodedStrings[0], encodedStrings[9]) + obj);
		AdMatch adMatch = new AdMatch();
		try {
			
			// The type text becomes an EMatchType via parseString on the NO_MATCH constant. A key
			// that is absent or JSON null leaves its field unset.
			if (!obj.isNull(decodeString(encodedStrings[0] - 1, encodedStrings[29], encodedStrings[45]))) {
				adMatch.setType( EMatchType.NO_MATCH.parseString(obj.getString(decodeString(encodedStrings[0] - 1, encodedStrings[29], encodedStrings[45]))));
			}

			if (!obj.isNull(decodeString(39, encodedStrings[27], encodedStrings[60])))
				adMatch.setBrand(obj.getString(decodeString(39, encodedStrings[27], encodedStrings[60])));
			if (!obj.isNull(decodeString(encodedStrings[39] + 1, encodedStrings[21], encodedStrings[21] | 0x16))) {
				adMatch.setUrl(obj.getString(decodeString(encodedStrings[39] + 1, encodedStrings[21], encodedStrings[21] | 0x16)));
			}
			if (!obj.isNull(decodeString(43, encodedStrings[3], encodedStrings[60]))) {
				adMatch.setPoster(obj.getString(decodeString(43, encodedStrings[3], encodedStrings[60])));
			}

			if (!obj.isNull(decodeString(68, encodedStrings[71], encodedStrings[71] - 1)))
				adMatch.setCategory(obj.getString(decodeString(68, encodedStrings[71], encodedStrings[71] - 1)));
			if (!obj.isNull(decodeString(-encodedStrings[17], encodedStrings[3], encodedStrings[45]))) {
				adMatch.setIabc(obj.getString(decodeString(-encodedStrings[17], encodedStrings[3], encodedStrings[45])));
			}
			if (!obj.isNull(decodeString(52, encodedStrings[3], encodedStrings[60]))) {
				adMatch.setIabsc(obj.getString(decodeString(52, encodedStrings[3], encodedStrings[60])));
			}

		} catch (Exception e) {
			String tag = decodeString(encodedStrings[15], encodedStrings[15] - 4, encodedStrings[3]);
			String message = decodeString(encodedStrings[3], encodedStrings[3] << 2, encodedStrings[21]);
			StringWriter writer = new StringWriter();
			// The stack trace is written into a string so it can be appended to the logged
			// message.
			e.printStackTrace(new PrintWriter(writer));
			Logger2.error(tag, message + writer.toString());
			return null;
		}

		return adMatch;
	}

    // Decodes an obfuscated string from encodedStrings.
    private static String decodeString(int offset, int seed, int count) {
        // Yields 25 - count bytes. The first is 117 - seed, and each later byte subtracts the next
        // table byte, starting at offset + 5, and adds 4. Seed 10 gives 107 first, and a table
        // byte of 3 then makes the next 108. A count of 25 gives an empty array, so the first
        // write throws.
        int index = offset + 4;
        byte[] data = encodedStrings;
        int length = 25 - count;
        byte[] bytes = new byte[length];
        int value = 117 - seed;
        int pos = 0;

        while (true) {
            index++;
            int next = pos + 1;
            bytes[pos] = (byte) value;
            if (next == length) {
                // High byte 0 maps each byte to a char in 0..255, and intern returns the pooled
                // copy so repeated keys share one instance.
                return new String(bytes, 0).intern();
            }

            value = value - data[index] + 4;
            pos = next;
        }
    }
}
