/*
 * Builds a MusicMatch from a JSON object. It fills type, artist, title, year, version, album tags,
 * album, music type, elapsed time, poster and segment whenever each key is present and non-null.
 * Elapsed time and segment arrive as strings and go through SdkUtils parse helpers. A null input
 * returns null at once, and any exception during reading is logged with its stack trace and
 * returns null.
 */
package com.elrario.sdk.parser;

import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

final class MusicMatchParser {
    private static final byte[] encodedStrings = {};
    
    public static MusicMatch parseMusicMatch(JSONObject obj) {
        final String TAG = decodeString(encodedStrings[57], encodedStrings[21], encodedStrings[42]);
        Logger2.debug(TAG, decodeString(-encodedStrings[9], encodedStrings[2] + 1, -encodedStrings[9]) + obj);
        MusicMatch music = null;
        if (obj == null) {
            return music;
        }

        music = new MusicMatch();
        try {
            // Count 24 makes a one-byte result, so decodeString returns right after its first
            // write and never reads the table. For these keys only the seed matters, and the seeds
            // differ mostly by the bits ORed into encodedStrings[21].
            if (!obj.isNull(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x22))) {
                music.setType(EMatchType.NO_MATCH.parseString(obj.getString(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x22))));
            }
            if (!obj.isNull(decodeString(24, encodedStrings[21], -encodedStrings[52])))
                music.setArtist(obj.getString(decodeString(24, encodedStrings[21],
                    -encodedStrings[52])));
            if (!obj.isNull(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x2e)))
                music.setTitle(obj.getString(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x2e)));
            if (!obj.isNull(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x34)))
                music.setYear(obj.getString(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x34)));

            if(!obj.isNull(decodeString(24, encodedStrings[21], -encodedStrings[39])))

                music.setVersion(obj.getString(decodeString(24, encodedStrings[21], -encodedStrings[39])));
            if (!obj.isNull(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x27)))
                music.setAlbumTags(obj.getString(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x27)));
            if (!obj.isNull(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x29)))
                music.setAlbum(obj.getString(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x29)));
            if (!obj.isNull(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x21)))
                music.setMusicType(obj.getString(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x21)));

            if (!obj.isNull(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x1f)))
                music.setElapstedTimeFromStart(SdkUtils.parseLongOrDefault(obj.getString(decodeString(24, encodedStrings[21], encodedStrings[21] | 0x1f))));

            if (!obj.isNull(decodeString(24, encodedStrings[21], -encodedStrings[16])))

                music.setPoster(obj.getString(decodeString(24, encodedStrings[21], -encodedStrings[16])));


            // Count 22 gives a three-byte key, so unlike the single-byte keys above this one does
            // read the table.
            if (!obj.isNull(decodeString(22, encodedStrings[23], encodedStrings[23] | 0x2c)))
                music.setSegment(SdkUtils.parseIntOrDefault(obj.getString(decodeString(22, encodedStrings[23], encodedStrings[23] | 0x2c))));


        } catch (Exception e) {
            String TAGE = decodeString(encodedStrings[57], encodedStrings[21], encodedStrings[42]);
            String MSG2 = decodeString(encodedStrings[21], -encodedStrings[47], encodedStrings[21]);
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            Logger2.error(TAGE, MSG2 + writer.toString());
            // Drops the partly filled object so a failed parse yields only null.
            music = null;
        }

        return music;
    }

    // Decodes an obfuscated string from encodedStrings.
    private static String decodeString(int count, int offset, int seed) {
        // Yields 25 - count bytes. The first is seed + 69, and each later byte adds the table byte
        // at index 43 - offset onward, plus 4. Seed 30 gives 99 first, and a table byte of 1 then
        // makes the next 104. Here the start index falls as offset rises, and it is read before
        // being advanced.
        byte[] data = encodedStrings;
        int length = 25 - count;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int index = 43 - offset;
        int value = seed + 69;
        int pos = 0;

        while (true) {
            bytes[pos] = (byte) value;
            if (pos == last) {
                return new String(bytes, 0).intern();
            }
            pos++;
            value = value + data[index] + 4;
            index++;
        }
    }
}
