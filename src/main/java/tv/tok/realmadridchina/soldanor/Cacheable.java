/*
 * Defines how objects are saved to and rebuilt from JSON. An implementing class writes itself with
 * writeToJson. It must also declare a static field named CACHEABLE_CREATOR, which
 * CacheableCreator.forClass finds by reflection to rebuild instances and allocate typed arrays.
 * JsonHelper stamps each object with a _version number and writes typed fields. On read, absent
 * keys fall back to 0, false or null, and null strings, dates and arrays are left out on write so
 * they read back as null.
 */
package tv.tok.realmadridchina.soldanor;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

interface Cacheable {
    /**
     * Rebuilds one implementation from JSON and allocates arrays of its exact type, which generic
     * code cannot do with new T[n].
     */
    abstract class CacheableCreator<T extends Cacheable> {
        /**
         * Reads the static CACHEABLE_CREATOR field declared directly on cls, since
         * getDeclaredField does not search superclasses. A missing field, an instance field
         * (get(null) then throws) or an access failure is rethrown unchecked, so it surfaces only
         * at run time.
         */
        @SuppressWarnings("unchecked")
        static <T extends Cacheable> CacheableCreator<T> forClass(Class<T> cls) {
            CacheableCreator<T> creator;
            try {
                Field field = cls.getDeclaredField("CACHEABLE_CREATOR");
                creator = (CacheableCreator<T>) field.get(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return creator;
        }

        abstract T fromJson(JSONObject json) throws JSONException;
        abstract T[] newArray(int size);
    }

    class JsonHelper {
        static void putVersion(JSONObject output, int version) throws JSONException {
            output.put("_version", version);
        }

        /**
         * Rejects any stored object whose _version differs, with no migration. For example, data
         * written with version 1 fails once the class expects 2, and an object with no _version
         * fails too.
         */
        static void checkVersion(JSONObject input, int version) throws JSONException {
            if (!input.has("_version")) {
                throw new JSONException("missing _version property");
            }
            int inputVersion = input.getInt("_version");
            if (inputVersion != version) {
                throw new JSONException("incompatible version");
            }
        }

        static void putInt(JSONObject output, String key, int value) throws JSONException {
            output.put(key, value);
        }

        static void putLong(JSONObject output, String key, long value) throws JSONException {
            output.put(key, value);
        }

        static void putBoolean(JSONObject output, String key, boolean value) throws JSONException {
            output.put(key, value);
        }

        /**
         * A null value writes no key, so getString later returns null for it.
         */
        static void putString(JSONObject output, String key, String value) throws JSONException {
            if (value != null) {
                output.put(key, value);
            }
        }

        /**
         * Dates are kept as epoch milliseconds and rebuilt by getDate; null writes no key.
         */
        static void putDate(JSONObject output, String key, Date value) throws JSONException {
            if (value != null) {
                output.put(key, value.getTime());
            }
        }

        /**
         * Each element is written into its own nested object, so elements must be non-null. A null
         * array writes no key, which getCacheables reads back as null, while an empty array writes
         * [].
         */
        @SuppressWarnings("rawtypes")
        static void putCacheables(JSONObject output, String key, Cacheable[] values) throws JSONException {
            if (values != null) {
                JSONArray array = new JSONArray();
                for (Cacheable value : values) {
                    JSONObject obj = new JSONObject();
                    value.writeToJson(obj);
                    array.put(obj);
                }
                output.put(key, array);
            }
        }

        static void putStrings(JSONObject output, String key, String[] values) throws JSONException {
            if (values != null) {
                JSONArray array = new JSONArray();
                for (String value : values) {
                    array.put(value);
                }
                output.put(key, array);
            }
        }

        /**
         * Only a missing key yields 0; a present value that is not a number makes getInt throw
         * JSONException.
         */
        static int getInt(JSONObject input, String key) throws JSONException {
            return input.has(key) ? input.getInt(key) : 0;
        }

        static long getLong(JSONObject input, String key) throws JSONException {
            return input.has(key) ? input.getLong(key) : 0;
        }

        static boolean getBoolean(JSONObject input, String key) throws JSONException {
            return input.has(key) && input.getBoolean(key);
        }

        static String getString(JSONObject input, String key) throws JSONException {
            return input.has(key) ? input.getString(key) : null;
        }

        static Date getDate(JSONObject input, String key) throws JSONException {
            return input.has(key) ? new Date(input.getLong(key)) : null;
        }

        /**
         * A missing key gives null, not an empty array, so callers must tell the two apart.
         */
        static String[] getStrings(JSONObject input, String key) throws JSONException {
            String[] result = null;
            if (input.has(key)) {
                JSONArray array = input.getJSONArray(key);
                int length = array.length();
                result = new String[length];
                for (int i = 0; i < length; i ++) {
                    result[i] = array.getString(i);
                }
            }
            return result;
        }

        /**
         * The creator is looked up only when the key is present, so a class lacking
         * CACHEABLE_CREATOR fails only when there is data to read. Every element must be a JSON
         * object.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        static <T extends Cacheable> T[] getCacheables(JSONObject input, String key, Class<T> cls) throws JSONException {
            T[] result = null;
            if (input.has(key)) {
                CacheableCreator<T> creator = CacheableCreator.forClass(cls);
                JSONArray array = input.getJSONArray(key);
                int length = array.length();
                result = creator.newArray(length);
                for (int i = 0; i < length; i ++) {
                    JSONObject obj = array.getJSONObject(i);
                    result[i] = creator.fromJson(obj);
                }
            }
            return result;
        }
    }

    /**
     * Output read back through JsonHelper.checkVersion must carry a _version, which
     * JsonHelper.putVersion adds.
     */
    void writeToJson(JSONObject output) throws JSONException;
}
