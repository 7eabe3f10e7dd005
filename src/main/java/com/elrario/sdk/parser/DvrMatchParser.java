/*
 * Builds a DVRMatch from a dvr query result, copying type, channel, title, air start and stop,
 * program image and genre. It also builds a list of Topic objects from one array-valued key. Keys
 * and log texts come from decodeString over this class's byte table. Any exception during the
 * read, including one inside the topic loop, is logged with its stack trace and yields null.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.parser.model.Topic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *
 * Utility class used to parse {@link DVRMatch} objects
 *
 *
 *
 */
public final class DvrMatchParser {
	
	/**
	 * Byte table that decodeString walks to build every key and log text used in this class.
	 */
	private static final byte[] encodedStrings = {};

	/**
	 * Static method used to parse a {@link DVRMatch} from a {@link JSONObject}
	 * 
	 * @param obj
	 *            a {@link JSONObject} reference containing the result got as
	 *            response of the dvr query
	 * @return a {@link DVRMatch} reference containing relevating data about the
	 *         dvr match
	 */
	public static DVRMatch parseDvrMatch(JSONObject obj) {
		final String TAG = decodeString(encodedStrings[36] + 1, -encodedStrings[9], encodedStrings[81]); 
		Logger2.debug(TAG, decodeString(36, -encodedStrings[9], encodedStrings[48]) + obj);
		DVRMatch dvrMatch = new DVRMatch();
		try {
			if (!obj.isNull(decodeString(encodedStrings[40], -encodedStrings[22], -encodedStrings[22] | 0x28))) {
				dvrMatch.setType(EMatchType.NO_MATCH.parseString(obj
						.getString(decodeString(encodedStrings[40], -encodedStrings[22], -encodedStrings[22] | 0x28))));
			}

			if (!obj.isNull(decodeString(-encodedStrings[72], -encodedStrings[28], -encodedStrings[37])))
				dvrMatch.setChannel(obj.getString(decodeString(-encodedStrings[72], -encodedStrings[28],
						 -encodedStrings[37])));

			if (!obj.isNull(decodeString(-encodedStrings[33], -encodedStrings[28], -encodedStrings[28] | 0x25)))
				dvrMatch.setTitle(obj.getString(decodeString(-encodedStrings[33], -encodedStrings[28], -encodedStrings[28] | 0x25)));

			if (!obj
					.isNull(decodeString(encodedStrings[8], 20, encodedStrings[51] + 1)))
				dvrMatch.setOnAirTimeStart(obj.getString(decodeString(encodedStrings[8], 20, encodedStrings[51] + 1)));
			if (!obj.isNull(decodeString(encodedStrings[8], -encodedStrings[22], 81)))
				dvrMatch.setOnAirTimeStop(obj.getString(decodeString(encodedStrings[8], -encodedStrings[22], 81)));

			if (!obj.isNull(decodeString(-encodedStrings[9], 20, encodedStrings[0] + 1)))
				dvrMatch.setProgramImage(obj.getString(decodeString(-encodedStrings[9], 20, encodedStrings[0] + 1)));
			if (!obj.isNull(decodeString(encodedStrings[4], 20, 64)))
				dvrMatch.setGenre(obj.getString(decodeString(encodedStrings[4], 20, 64)));

			// A non-null value that is not a JSONArray is skipped silently and leaves topics
			// unset; only a real array is walked.
			if (!obj.isNull(decodeString(encodedStrings[40], -encodedStrings[46], 72)))
				if (obj.get(decodeString(encodedStrings[40], -encodedStrings[46], 72)) instanceof JSONArray) {
					List<Topic> topics = new ArrayList<Topic>();
					
					JSONArray jsonTopics = obj.getJSONArray(decodeString(encodedStrings[40], -encodedStrings[46], 72));
					for (int i = 0; i < jsonTopics.length(); i++) {
						// An element that is not a JSON object makes getJSONObject throw, which
						// discards the whole match, not just this topic.
						JSONObject jsonTopic = jsonTopics.getJSONObject(i);
						Topic topic = new Topic();
						if (!jsonTopic.isNull(decodeString(encodedStrings[40], encodedStrings[40] | 0x14, (encodedStrings[40] | 0x14) | 0x40)))
							topic.setName(jsonTopic.getString(decodeString(encodedStrings[40], encodedStrings[40] | 0x14, (encodedStrings[40] | 0x14) | 0x40)));
						if (!jsonTopic.isNull(decodeString(encodedStrings[40], -encodedStrings[22], 88)))
							topic.setTime(jsonTopic.getString(decodeString(encodedStrings[40], -encodedStrings[22], 88)));

						// Each topic is added even when neither name nor time was present, so the
						// list length always equals the array length.
						topics.add(topic);
					}
					dvrMatch.setTopics(topics);
				}

		} catch (Exception e) {
			// Logs the error under the same tag as the debug line, with the stack trace appended,
			// and returns null.
			while (true) {
				String tag = decodeString(encodedStrings[36] + 1, -encodedStrings[9], encodedStrings[81]);
				String message = decodeString(encodedStrings[36], encodedStrings[40], encodedStrings[40] | 0x1f);
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				Logger2.error(tag, message + writer.toString());
				try {
					return null;
				} catch (Exception ex) {
					// Should never happen
					e = ex;
				}
			}
		}
		return dvrMatch;
	}

    // Decodes an obfuscated string from encodedStrings.
    private static String decodeString(int seed, int count, int offset) {
        // Yields 25 - count bytes. The first is 116 - seed, and each later byte adds the next
        // table byte, starting at offset + 5, plus 4. Seed 16 gives 100 first, and a table byte of
        // 2 then makes the next 106. Bytes become chars in 0..255 and the result is interned.
        byte[] data = encodedStrings;
        int length = 25 - count;
        int value = 116 - seed;
        int index = offset + 4;
        int pos = -1;
        byte[] bytes = new byte[length];
        int last = length - 1;

        while (true) {
            pos++;
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }

            index++;
            value = value + data[index] + 4;
        }
    }
}
