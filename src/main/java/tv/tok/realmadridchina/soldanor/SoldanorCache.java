/*
 * Persists Cacheable objects as JSON text files in an lsdata folder of the app's cache directory,
 * one file per id. A single entry is stored as a JSON object and a list as a JSON array, and
 * loading rebuilds them through the class's CACHEABLE_CREATOR. Failures never reach the caller: a
 * failed save is logged, and a failed load is logged, deletes the file and returns null.
 * pruneExpired removes files by age.
 */
package tv.tok.realmadridchina.soldanor;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.util.IoUtils;
import tv.tok.realmadridchina.util.Md5Util;

class SoldanorCache {
    static void saveEntry(Context context, String id, Cacheable entry) {
        File file = fileFor(context, id);
        // Creates the lsdata folder if needed; any exception while building or writing the JSON is
        // logged below.
        file.getParentFile().mkdirs();
        try {
            JSONObject json = new JSONObject();
            entry.writeToJson(json);
            String data = json.toString();
            IoUtils.writeFile(data, file);
        } catch (Exception e) {
            AppState.logDebugWithError("RMC.LSCache", "unable to save cache entry", e);
        }
    }

    static void saveEntries(Context context, String id, Cacheable[] entries) {
        File file = fileFor(context, id);
        file.getParentFile().mkdirs();
        try {
            JSONArray array = new JSONArray();
            // A null array or element throws inside the try, so it is only logged and nothing is
            // written.
            for (Cacheable entry : entries) {
                JSONObject json = new JSONObject();
                entry.writeToJson(json);
                array.put(json);
            }
            String data = array.toString();
            IoUtils.writeFile(data, file);
        } catch (Exception e) {
            AppState.logDebugWithError("RMC.LSCache", "unable to save cache entry", e);
        }
    }

    static <T extends Cacheable> T loadEntry(Context context, String id, Class<T> cls) {
        T result = null;
        File file = fileFor(context, id);
        if (file.exists()) {
            try {
                String str = IoUtils.readFile(file);
                // A file written by saveEntries holds an array, so reading it here fails to parse
                // and the file is deleted.
                JSONObject json = new JSONObject(str);
                Cacheable.CacheableCreator<T> creator = Cacheable.CacheableCreator.forClass(cls);
                result = creator.fromJson(json);
            } catch (Exception e) {
                AppState.logDebugWithError("RMC.LSCache", "unable to load cache entry", e);
                file.delete();
            }
        }
        return result;
    }

    static <T extends Cacheable> T[] loadEntries(Context context, String id, Class<T> cls) {
        T[] result = null;
        File file = fileFor(context, id);
        if (file.exists()) {
            try {
                Cacheable.CacheableCreator<T> creator = Cacheable.CacheableCreator.forClass(cls);
                String str = IoUtils.readFile(file);
                JSONArray array = new JSONArray(str);
                int length = array.length();
                result = creator.newArray(length);
                for (int i = 0; i < length; i ++) {
                    JSONObject json = array.getJSONObject(i);
                    result[i] = creator.fromJson(json);
                }
            } catch (Exception e) {
                AppState.logDebugWithError("RMC.LSCache", "unable to load cache entry", e);
                file.delete();
                // Discards the partly filled array so a failed load returns null, like a missing
                // file.
                result = null;
            }
        }
        return result;
    }

    static void pruneExpired(Context context) {
        File path = cacheDir(context);
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null && files.length > 0) {
                long now = System.currentTimeMillis();
                for (File file : files) {
                    // lastModified gives 0 when the time cannot be read, and such files are kept.
                    // The limit is 30 × 86,400,000 ms.
                    long mtime = file.lastModified();
                    // entries older than 30 days are removed
                    if (mtime > 0 && now - mtime > 2592000000L) {
                        file.delete();
                    }
                }
            }
        }
    }

    private static File fileFor(Context context, String url) {
        // The file is named by Md5Util.md5 of the id rather than the id itself, so saves and loads
        // must pass the same id to reach the same file.
        String id = Md5Util.md5(url);
        File parent = cacheDir(context);
        return new File(parent, id);
    }

    private static File cacheDir(Context context) {
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, "lsdata");
    }
}
