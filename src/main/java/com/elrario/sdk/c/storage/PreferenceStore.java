/*
 * Persists SDK state in one private SharedPreferences file: location metrics, playback and
 * ad-request state, limit settings, saved ids with timestamps, per-entry play and skip totals, and
 * a rotating list of timeout patterns used to pick platform configs. Each method that touches
 * storage opens the same file and builds every key, default string and log text at run time
 * through decodeString from the ENCODED table. All writes go through commit(), so they finish
 * before the method returns. saveItems must run before getNextItems or getEnabledItems can return
 * configs: it stores the patterns and resets the rotation counter that getNextItems advances on
 * each call and resetState zeroes.
 */
package com.elrario.sdk.c.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrario.sdk.state.PlaybackState2;
import com.elrario.sdk.config.Limits;
import com.elrario.sdk.config.Metrics;
import com.elrario.sdk.config.PlatformConfig;
import com.elrario.sdk.log.Logger2;
import com.elrario.sdk.util.SdkUtils;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceStore
{
    //region Variables
    private static final byte[] ENCODED = {};

    /**
     * Only read, never written here: OR-ed with small constants to form decodeString offsets for
     * two log messages, so changing it changes those texts.
     */
    private static int seed = 224;
    //endregion

    //region Public methods

    public static void clearPreferences(Context ctx)
    {
        // clear() removes every key in the file, including location, settings, saved ids, play
        // totals, rotation patterns and the rotation counter.
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.clear();
        editor.commit();
    }

    public static Metrics loadLocation(Context ctx)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);

        Metrics _metrics = new Metrics();

        // A provider that was never saved comes back as an empty string.
        _metrics.provider = preferences.getString(decodeString(168, ENCODED[15], ENCODED[18]), "");

        // Coordinates are stored as text and parsed back; the decoded default text is parsed as
        // well, so it has to be numeric or parseDouble throws NumberFormatException. When
        // isSdkEnabled() is false the stored text is not read and both coordinates are 0.0.
        if (SdkUtils.isSdkEnabled()) {
            _metrics.latitude = Double.parseDouble(preferences.getString(decodeString(293, ENCODED[48], ENCODED[18]), decodeString(153, -ENCODED[17], -ENCODED[191])));
            _metrics.longitude = Double.parseDouble(preferences.getString(decodeString(143, ENCODED[18], ENCODED[18]), decodeString(153, -ENCODED[17], -ENCODED[191])));
        } else {
            _metrics.latitude = 0d;
            _metrics.longitude = 0d;
        }
        // A timestamp of 0 and an accuracy of -1 mark values that were never saved.
        _metrics.timestamp = preferences.getLong(decodeString(260, ENCODED[1], ENCODED[18]), 0L);
        _metrics.accuracy = preferences.getInt(decodeString(442, ENCODED[29], ENCODED[18]), -1);
        return _metrics;
    }

    public static void saveLocation(Context ctx, Metrics metrics)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(decodeString(168, ENCODED[15], ENCODED[18]), metrics.provider);

        // Mirrors loadLocation: while isSdkEnabled() is false the decoded default text is written
        // in place of the real coordinates. The "" + double concatenation uses Double.toString,
        // which parseDouble reads back to the same value.
        if (SdkUtils.isSdkEnabled()) {
            editor.putString(decodeString(293, ENCODED[48], ENCODED[18]), "" + metrics.latitude);
            editor.putString(decodeString(143, ENCODED[18], ENCODED[18]), "" + metrics.longitude);
        } else {
            editor.putString(decodeString(293, ENCODED[48], ENCODED[18]), decodeString(153, -ENCODED[17], -ENCODED[191]));
            editor.putString(decodeString(143, ENCODED[18], ENCODED[18]), decodeString(153, -ENCODED[17], -ENCODED[191]));
        }

        editor.putLong(decodeString(260, ENCODED[1], ENCODED[18]), metrics.timestamp);
        editor.putInt(decodeString(442, ENCODED[29], ENCODED[18]), metrics.accuracy);
        editor.commit();
    }

    public static void putKeyValue(Context ctx, String key, String value)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The caller's key is stored behind a fixed prefix; getKeyValue must prepend the same
        // prefix to read it back.
        editor.putString(decodeString(94, -ENCODED[106], ENCODED[180]) + key, value);
        editor.commit();
    }

    public static String getKeyValue(Context ctx, String key)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        // An empty string is returned both for a missing key and for a stored empty value, so
        // callers cannot tell the two apart.
        return preferences.getString(decodeString(94, -ENCODED[106], ENCODED[180]) + key, "");
    }

    /**
     * Keeps running play and skip totals per epgId in numbered slots 1..count, under key prefixes
     * followed by the slot number.
     */
    public static void addPlayCount(Context ctx, String epgId, int playTime, int skipTime)
    {
        SharedPreferences pref = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        // The stored count is the highest slot in use; 0 when nothing has been recorded, so the
        // search loop is skipped and the first id goes to slot 1.
        int count = pref.getInt(decodeString(327, ENCODED[39], ENCODED[48]), 0);

        boolean exists = false;

        // Linear search over the slots; only the first slot whose id matches is updated, even if
        // the same id appears in a later slot.
        for (int i = 1; i <= count; i++)
        {
            String id = pref.getString(decodeString(177, ENCODED[180], ENCODED[48]) + i, "");
            if (id.equals(epgId))
            {
                exists = true;
                SharedPreferences.Editor editor = pref.edit();
                // Adds onto the stored totals, e.g. a stored play total of 30 plus playTime 15 is
                // written back as 45.
                int v = pref.getInt(decodeString(270, ENCODED[105], ENCODED[48]) + i, 0) + playTime;
                int s = pref.getInt(decodeString(312, ENCODED[105], ENCODED[48]) + i, 0) + skipTime;
                editor.putInt(decodeString(270, ENCODED[105], ENCODED[48]) + i, v);
                editor.putInt(decodeString(312, ENCODED[105], ENCODED[48]) + i, s);
                editor.commit();
                break;
            }
        }

        // A new id is appended: with count 2 it goes to slot 3, and the count becomes 3 in the
        // same commit, so the slot and the new count are written together.
        if (!exists)
        {
            SharedPreferences.Editor editor = pref.edit();
            int index = count + 1;
            editor.putString(decodeString(177, ENCODED[180], ENCODED[48]) + index, epgId);
            editor.putInt(decodeString(270, ENCODED[105], ENCODED[48]) + index, playTime);
            editor.putInt(decodeString(312, ENCODED[105], ENCODED[48]) + index, skipTime);
            editor.putInt(decodeString(327, ENCODED[39], ENCODED[48]), index);
            editor.commit();
        }
    }

    public static PlaybackState2 loadPlaybackState(Context ctx)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        // The request type is stored as an enum ordinal; when absent the DEFAULT constant's
        // ordinal is used.
        int requestType = preferences.getInt(decodeString(421, ENCODED[39], ENCODED[109]), PlaybackState2.AdRequest.DEFAULT
            .ordinal());
        int requests = preferences.getInt(decodeString(153, ENCODED[105], ENCODED[109]), 0);
        // A state that was never saved gets the current time as its timestamp.
        long timestamp = preferences.getLong(decodeString(302, ENCODED[180], ENCODED[109]), System.currentTimeMillis());
        // values()[requestType] throws ArrayIndexOutOfBoundsException for an ordinal outside the
        // enum, and because ordinals are what is stored, reordering the AdRequest constants
        // changes which state existing data maps to.
        PlaybackState2 playbackState2 = new PlaybackState2(PlaybackState2.AdRequest.values()[requestType], requests,
            timestamp);
        playbackState2.log(decodeString(413, ENCODED[222], ENCODED[217]));

        return playbackState2;
    }

    public static void savePlaybackState(Context ctx, PlaybackState2 playbackState2)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the ordinal that loadPlaybackState maps back through AdRequest.values().
        editor.putInt(decodeString(421, ENCODED[39], ENCODED[109]), playbackState2.getAdRequest().ordinal());
        editor.putInt(decodeString(153, ENCODED[105], ENCODED[109]), playbackState2.getRequests());
        editor.putLong(decodeString(302, ENCODED[180], ENCODED[109]), playbackState2.getTimestamp());
        editor.commit();
        playbackState2.log(decodeString(276, ENCODED[109], ENCODED[102]));
    }

    public static void saveSettings(Context ctx, Limits limits)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Each field uses its own key, and loadSettings reads the same keys back.
        editor.putBoolean(decodeString(207, ENCODED[379], ENCODED[59]), limits.enabled);
        editor.putInt(decodeString(ENCODED[12], ENCODED[1], ENCODED[59]), limits.maxRetries);
        editor.putInt(decodeString(-ENCODED[305], ENCODED[18], ENCODED[59]), limits.timeoutSec);
        editor.putInt(decodeString(406, ENCODED[29], ENCODED[59]), limits.batchSize);
        editor.putInt(decodeString(196, ENCODED[6], ENCODED[59]), limits.maxSize);
        editor.putInt(decodeString(127, ENCODED[12], ENCODED[59]), limits.interval);
        editor.commit();
    }

    public static Limits loadSettings(Context ctx)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        Limits limits = new Limits();
        // Missing values fall back to enabled = true and -1 for every numeric limit, so -1 means a
        // limit that was never saved.
        limits.enabled = preferences.getBoolean(decodeString(207, ENCODED[379], ENCODED[59]), true);
        limits.maxRetries = preferences.getInt(decodeString(ENCODED[12], ENCODED[1], ENCODED[59]), -1);
        limits.timeoutSec = preferences.getInt(decodeString(-ENCODED[305], ENCODED[18], ENCODED[59]), -1);
        limits.batchSize = preferences.getInt(decodeString(406, ENCODED[29], ENCODED[59]), -1);
        limits.maxSize = preferences.getInt(decodeString(196, ENCODED[6], ENCODED[59]), -1);
        limits.interval = preferences.getInt(decodeString(127, ENCODED[12], ENCODED[59]), -1);
        return limits;
    }

    public static int getMaxRetries(Context ctx)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        // Returns 5 until setMaxRetries has stored a value.
        return preferences.getInt(decodeString(86, ENCODED[222], ENCODED[105]), 5);
    }

    public static void setMaxRetries(Context ctx, int maxRetries)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(decodeString(86, ENCODED[222], ENCODED[105]), maxRetries);
        editor.commit();
    }

    public static boolean isEnabled(Context ctx)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        // Reports true until setEnabled has stored a value.
        return preferences.getBoolean(decodeString(ENCODED[232], ENCODED[39], ENCODED[39]), true);
    }

    public static void setEnabled(Context ctx, boolean enabled)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(decodeString(ENCODED[232], ENCODED[39], ENCODED[39]), enabled);
        editor.commit();
    }

    public static void saveIdAndTime(Context context, String id, long time)
    {
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // The id and its time go into one commit, so both are written by the same call.
        edit.putString(decodeString(ENCODED[217], ENCODED[105], ENCODED[12]), id);
        edit.putLong(decodeString(381, ENCODED[1], ENCODED[12]), time);
        edit.commit();
    }

    public static String getSavedId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        return preferences.getString(decodeString(ENCODED[217], ENCODED[105], ENCODED[12]), "");
    }

    public static long getSavedTime(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        // Returns 0 when no time was saved or after clearTimes.
        return preferences.getLong(decodeString(381, ENCODED[1], ENCODED[12]), 0);
    }

    public static void saveAltIdAndTime(Context context, String id, long time)
    {
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Uses different keys from saveIdAndTime, so the alternative pair is stored alongside the
        // main pair.
        edit.putString(decodeString(452, ENCODED[105], ENCODED[222]), id);
        edit.putLong(decodeString(-ENCODED[106], ENCODED[1], ENCODED[222]), time);
        edit.commit();
    }

    public static String getAltId(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        return preferences.getString(decodeString(452, ENCODED[105], ENCODED[222]), "");
    }

    public static long getAltTime(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        return preferences.getLong(decodeString(-ENCODED[106], ENCODED[1], ENCODED[222]), 0);
    }

    public static void resetState(Context context)
    {
        // Writes 0 into the rotation counter that saveItems also resets and getNextItems reads.
        // The stored patterns are kept, so the next getNextItems call starts again from the first
        // pattern.
        Logger2.debug(decodeString(341, ENCODED[50], ENCODED[217]), decodeString(ENCODED[224] - 1, ENCODED[18], ENCODED[102] + 1));
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        preferences.edit().putInt(decodeString(104, ENCODED[105], ENCODED[25]), 0).commit();
    }

    public static void clearTimes(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        // Zeroes both saved times through two separate commits; the saved ids are left as they
        // are.
        preferences.edit().putLong(decodeString(381, ENCODED[1], ENCODED[12]), 0).commit();
        preferences.edit().putLong(decodeString(-ENCODED[106], ENCODED[1], ENCODED[222]), 0).commit();
    }

    //region SDK config
    public static void saveItems(Context context, List<PlatformConfig> platformConfigs)
    {
        Logger2.debug(decodeString(341, ENCODED[50], ENCODED[217]),
            decodeString(359, ENCODED[1], ENCODED[113])+platformConfigs == null ? decodeString(89,
                20, ENCODED[1])
                                                                                : decodeString(seed | 0x12, -ENCODED[106], ENCODED[102])+platformConfigs.size());
        // An empty list returns before anything is written, so the previously stored patterns and
        // counter remain in use.
        if (platformConfigs.size() == 0)
        {
            return;
        }

        // Parallel arrays: index k holds the timeout and version of the k-th config, in list
        // order.
        int[] timeouts = new int[platformConfigs.size()];
        int[] versions = new int[platformConfigs.size()];

        int i = 0;
        for (PlatformConfig platformConfig : platformConfigs)
        {
            timeouts[i] = platformConfig.timeout;
            versions[i] = platformConfig.version;
            i++;
        }

        // Builds one pattern per slot of the rotation, e.g. versions {1,2} with timeouts {10,20}
        // give two patterns: slot 0 holds 10 and 20, slot 1 holds only 10.
        String[] combinations = buildCombinations(timeouts, versions);

        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        int itemsNumber = preferences.getInt(decodeString(319, ENCODED[222], ENCODED[25]), 0);

        // Old item keys are removed first so that none are left in the file when the new list is
        // shorter than the old one.
        if (itemsNumber != 0) //число предыдущих загруженных инитов > 0
        {
            for (i = 0; i < itemsNumber; i++)
            {
                editor.remove(decodeString(385, -ENCODED[388], ENCODED[25]) + i); //удаляем айтемы, хранившиеся ранеем
            }
            editor.remove(decodeString(319, ENCODED[222], ENCODED[25]));     //удаляем, число итемов
            editor.commit();
        }

        editor.putInt(decodeString(319, ENCODED[222], ENCODED[25]), combinations.length);     //сохраняем, число итемов
        // The counter restarts at 0 so the rotation begins at the first new pattern and cannot
        // point past the new list.
        editor.putInt(decodeString(104, ENCODED[105], ENCODED[25]), 0); //сохраняем Counter

        for (i = 0; i < combinations.length; i++)
        {
            // Items go under the item prefix plus index 0..length-1, which is the range loadItems
            // reads.
            editor.putString(decodeString(385, -ENCODED[388], ENCODED[25]) + i, combinations[i]);
        }
        editor.commit();
    }

    /**
     * Returns an empty array when no count is stored; a missing item slot reads as an empty
     * string.
     */
    private static String[] loadItems(Context ctx)
    {
        SharedPreferences preferences = ctx.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);

        int itemsNumber = preferences.getInt(decodeString(319, ENCODED[222], ENCODED[25]), 0);

        String[] items = new String[itemsNumber];
        for (int i = 0; i < itemsNumber; i++)
        {
            items[i] = preferences.getString(decodeString(385, -ENCODED[388], ENCODED[25]) + i, "");
        }
        return items;
    }

    /**
     * Takes the configs for the current rotation slot and keeps only those with visible set. Each
     * call advances the rotation through getNextItems.
     */
    public static ArrayList getEnabledItems(Context context, List available)
    {
        ArrayList<PlatformConfig> enabledItems = new ArrayList<PlatformConfig>();

        for (PlatformConfig config : (ArrayList<PlatformConfig>) getNextItems(context, available))
        {
            if (config.visible)
            {
                enabledItems.add(config);
            }
        }

        return enabledItems;
    }

    /**
     * Returns the configs from available whose timeout appears in the current rotation pattern,
     * then moves the stored counter to the next pattern.
     */
    public static ArrayList getNextItems(Context context, List available)
    {
        if (available.size() == 0)
        {
            // With nothing to choose from, the method returns before touching storage, so the
            // counter is not advanced.
            return new ArrayList(); //если нет ни одного ключа айдентифаер, который можно вставить вернем пустой массив
        }

        SharedPreferences preferences = context.getSharedPreferences(decodeString(217, ENCODED[105], ENCODED[25]), Context
            .MODE_PRIVATE);

        int counter = preferences.getInt(decodeString(104, ENCODED[105], ENCODED[25]), 0);

        ArrayList<PlatformConfig> identifiers = new ArrayList<PlatformConfig>();

        String[] patterns = loadItems(context);

        Logger2.debug(decodeString(341, ENCODED[50], ENCODED[217]),
            decodeString(-ENCODED[3], ENCODED[379], ENCODED[55])+patterns == null ? decodeString(89, 20, ENCODED[1])
                                                                                  : patterns.length > 0 ?
                                                                                    patterns[0] : decodeString(363, -ENCODED[388], ENCODED[180]));
        String pattern;
        int index = counter;

        // With no stored patterns the else branch logs an error and returns an empty list without
        // changing the counter.
        if (patterns.length > 0)
        {
            try
            {
                // A stored counter outside the pattern range throws here; the catch falls back to
                // pattern 0, so the next stored counter becomes 1.
                pattern = patterns[counter];
            }
            catch (Exception e)
            {
                Logger2.logException(decodeString(341, ENCODED[50], ENCODED[217]), e);
                index = 0;
                pattern = patterns[index];
            }

            // An empty pattern, which buildCombinations produces for slots no version divides,
            // selects nothing, but the rotation still advances.
            if (!pattern.equals(""))
            {
                int[] allowedTimeouts;

                // The pattern is split on the same separator buildCombinations appends; a
                // non-numeric token makes parseInt throw NumberFormatException, which is not
                // caught.
                String[] strings = SdkUtils.splitTokens(pattern, decodeString(168, -ENCODED[17], ENCODED[224] - 1));
                allowedTimeouts = new int[strings.length];
                for (int i = 0; i < strings.length; i++)
                {
                    allowedTimeouts[i] = Integer.parseInt(strings[i]);
                }
                // The result keeps the order of available, and the break adds each config at most
                // once even if its timeout appears twice in the pattern.
                for (PlatformConfig c : (List<PlatformConfig>) available)
                {
                    for (int timeout : allowedTimeouts)
                    {
                        if (c.timeout == timeout)
                        {
                            identifiers.add(c);
                            break;
                        }
                    }
                }
            }

            // Wraps around, e.g. with 3 patterns a counter of 2 becomes 3 and is reset to 0.
            index++;
            if (index >= patterns.length) //cycle
            {
                index = 0;
            }
            preferences.edit().putInt(decodeString(104, ENCODED[105], ENCODED[25]), index).commit();
        }
        else
        {
            Logger2.error(decodeString(341, ENCODED[50], ENCODED[217]), decodeString(seed | 0xd, ENCODED[25], ENCODED[55]));
        }
        return identifiers;
    }

    /**
     * Builds one pattern per slot of a cycle whose length is the least common multiple of all
     * versions; slot i lists the timeout of every config whose version divides i. The arrays must
     * be non-empty and every version positive: a zero version makes the modulo throw
     * ArithmeticException.
     */
    private static String[] buildCombinations(int[] timeouts, int[] versions)
    {
        String[] combinations;
        // least common multiple of all versions
        int min = versions[0];
        // Euclid's algorithm: the loop leaves the greatest common divisor of min and version in
        // mi.
        for (int k = 1; k < versions.length; k++)
        {
            int version = versions[k];
            int t = version;
            int mi = min;
            int l;
            while (true)
            {
                if (t > 0)
                {
                    l = mi % t;
                    mi = t;
                    t = l;
                }
                else
                {
                    break;
                }
            }
            // lcm(a, b) = a * (b / gcd), e.g. min 4 and version 6 have gcd 2, giving 4 * 3 = 12.
            min = min * (version / mi);
        }
        int size = min;
        combinations = new String[size];
        // Slot 0 lists every timeout because 0 % v == 0; with versions {2,3}, slot 1 lists none
        // and stays empty.
        for (int i = 0; i < size; i++)
        {
            String v = "";
            for (int j = 0; j < versions.length; j++)
            {
                int version = versions[j];
                if (i % version == 0)
                {
                    // Each timeout is followed by the separator, so the finished text ends with
                    // one separator too many.
                    v += timeouts[j] + decodeString(168, -ENCODED[17], ENCODED[224] - 1);
                }
            }
            if (!"".equals(v))
            {
                // Drops the last character, the separator appended after the final timeout.
                combinations[i] = v.substring(0, v.length() - 1);
            }
            else
            {
                combinations[i] = v;
            }
        }
        return combinations;
    }


    //region Private methods

    private static String decodeString(int offset, int lengthBase, int initial)
    {
        // Produces 24 - lengthBase bytes: the first is 115 - initial, and each following byte is
        // the previous one minus ENCODED[index] minus 4, with index starting at 456 - offset and
        // rising by one per byte.
        int length = 24 - lengthBase;
        byte[] bt = new byte[length];
        int index = 456 - offset;
        int value = 115 - initial;
        int i = 0;
        while (true)
        {
            bt[i] = (byte) value;
            if (++i == length)
            {
                // The String(byte[], int hibyte) constructor turns each byte into a char whose
                // high byte is 0, with no charset involved. intern() returns the shared canonical
                // instance for equal text.
                return new String(bt, 0).intern();
            }
            // The next byte is computed in int and truncated to its low 8 bits by the cast on the
            // following pass.
            value = value - ENCODED[index] - 4;
            index++;
        }
    }

    //endregion
}
