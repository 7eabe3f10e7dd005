/*
 * Base for analytics hits: it holds the tracking, client and app fields, a timestamp and numbered
 * custom dimensions, and serializes them to a JSONObject that subclasses extend with their own
 * keys. GaTracker fills the package-private fields before sending. The hit then travels as JSON
 * text inside an intent, and fromJson rebuilds it so GaSender can read it back through the
 * getters.
 */
package tv.tok.analytics;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GaHit {

    private String trackingId;
    private String clientId;
    private String appId;
    private String appName;
    private String appVersion;
    private long timestamp;

    /**
     * Keys are dimension indexes; a later put with the same index replaces the earlier value.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, String> customDimensions = new HashMap<>();

    /* package */ String getTrackingId() {
        return trackingId;
    }

    /* package */ void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    /* package */ String getClientId() {
        return clientId;
    }

    /* package */ void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /* package */ void setTimestamp(long value) {
        timestamp = value;
    }

    /* package */ String getAppId() {
        return appId;
    }

    /* package */ void setAppId(String appId) {
        this.appId = appId;
    }

    /* package */ String getAppName() {
        return appName;
    }

    /* package */ void setAppName(String appName) {
        this.appName = appName;
    }

    /* package */ String getAppVersion() {
        return appVersion;
    }

    /* package */ void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /* package */ Map<Integer, String> getCustomDimensions() {
        return customDimensions;
    }

    /**
     * Sets custom dimension
     *
     * @param key   custom dimension key
     * @param value custom dimension value
     */
    public void setCustomDimension(int key, String value) {
        customDimensions.put(key, value);
    }

    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("trackingId", trackingId);
            obj.put("clientId", clientId);
            obj.put("appId", appId);
            obj.put("appName", appName);
            obj.put("appVersion", appVersion);
            obj.put("timestamp", timestamp);

            // Dimensions become an array of index/value objects; for example, key 2 with value x
            // gives {"index":2,"value":"x"}. The counter i tracks the next array slot, and the
            // order follows the HashMap's iteration.
            JSONArray c = new JSONArray();
            int i = 0;
            Set<Map.Entry<Integer, String>> set = customDimensions.entrySet();
            Iterator<Map.Entry<Integer, String>> iter = set.iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, String> item = iter.next();
                int index = item.getKey();
                String value = item.getValue();

                JSONObject dimensionItem = new JSONObject();
                dimensionItem.put("index", index);
                dimensionItem.put("value", value);

                c.put(i, dimensionItem);

                i++;
            }
            obj.put("customDimensions", c);

            return obj;
        }
        catch (Throwable ex) {
            throw new RuntimeException("unexpected exception", ex);
        }
    }

    /**
     * Every key is read with a strict getter, so any missing field throws JSONException partway
     * through, and GaReceiver then drops the hit.
     */
    public GaHit fromJson(JSONObject json) throws JSONException {
        trackingId = json.getString("trackingId");
        clientId = json.getString("clientId");
        appId = json.getString("appId");
        appName = json.getString("appName");
        appVersion = json.getString("appVersion");
        timestamp = json.getLong("timestamp");

        JSONArray c = json.getJSONArray("customDimensions");
        for (int i=0; i < c.length(); i++) {
            JSONObject jo = c.getJSONObject(i);
            int index = jo.getInt("index");
            String value = jo.getString("value");

            // Entries are added to whatever the map already holds; it is not cleared first.
            customDimensions.put(index, value);
        }

        return this;
    }
}
