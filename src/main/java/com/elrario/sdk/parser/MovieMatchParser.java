/*
 * Builds a MovieMatch from a JSON object, filling type, title, elapsed time, poster and segment
 * whenever each key is present and non-null. The numeric fields arrive as strings and pass through
 * SdkUtils parse helpers. A null input returns null before any parsing. An exception during
 * reading is logged with its stack trace and also yields null.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

final class MovieMatchParser
{
    private static final byte[] encodedStrings = {};


    public static MovieMatch parseMovieMatch(JSONObject obj)
    {
        final String TAG = decodeString(-encodedStrings[55], -encodedStrings[55] << 2, encodedStrings[13]);

        Logger2.debug(TAG, decodeString(encodedStrings[9], encodedStrings[8], encodedStrings[9]) + obj);
        MovieMatch show = null;
        if (obj == null)
        {
            return show;
        }

        show = new MovieMatch();

        try
        {

            if(!obj.isNull(decodeString(encodedStrings[18] - 1, (encodedStrings[18] - 1) | 0x21, 34))) {

                show.setType(EMatchType.NO_MATCH.parseString(obj.getString(decodeString(encodedStrings[18] - 1, (encodedStrings[18] - 1) | 0x21, 34))));
            }
            if(!obj.isNull(decodeString(encodedStrings[48] - 1, 51, -encodedStrings[17]))) {

                show.setTitle(obj.getString(decodeString(encodedStrings[48] - 1, 51, -encodedStrings[17])));
            }
            if(!obj.isNull(decodeString(encodedStrings[18] - 1, (encodedStrings[18] - 1) | 0x21, encodedStrings[16] + 1) )) {

                // Elapsed time is read as a string and converted with SdkUtils.parseLongOrDefault,
                // not read as a JSON number.
                show.setElapstedTimeFromStart(SdkUtils.parseLongOrDefault(obj.getString(decodeString(encodedStrings[18] - 1, (encodedStrings[18] - 1) | 0x21, encodedStrings[16] + 1))));
            }
            if (!obj.isNull(decodeString(encodedStrings[27], encodedStrings[15] + 1, 43)))
                show.setPoster(obj.getString(decodeString(
                        encodedStrings[27], encodedStrings[15] + 1, 43)));

            if (!obj.isNull(decodeString(encodedStrings[48] + 1, (encodedStrings[48] + 1) | 0x21, 46)))

                show.setSegment(SdkUtils.parseIntOrDefault(obj.getString(decodeString(encodedStrings[48] + 1, (encodedStrings[48] + 1) | 0x21, 46))));



        }
        catch (Exception e)
        {
            String TAGE = decodeString(-encodedStrings[55], -encodedStrings[55] << 2, encodedStrings[13]);
            String MSG2 = decodeString(encodedStrings[21], encodedStrings[58], encodedStrings[21]);
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            Logger2.error(TAGE, MSG2 + writer.toString());

            // Drops the partly filled object so a failed parse yields only null.
            show = null;
        }

        return show;
    }

    // Decodes an obfuscated string from encodedStrings.
    private static String decodeString(int count, int offset, int seed) {
        // Yields 25 - count bytes. The first is seed + 69, and each later byte subtracts the next
        // table byte, starting at offset + 5, and adds 4. Seed 30 gives 99 first, and a table byte
        // of 5 then makes the next 98. The string is built with high byte 0 and interned.
        int index = offset + 4;
        int length = 25 - count;
        byte[] data = encodedStrings;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int value = seed + 69;
        int pos = 0;

        while (true) {
            index++;
            bytes[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }

            value = value - data[index] + 4;
            pos = next;
        }
    }
}
