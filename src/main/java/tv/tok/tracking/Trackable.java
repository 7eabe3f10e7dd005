/*
 * Base for tracked records, holding the device, app and visit fields that both record kinds share.
 * The package-private setters are filled by the tracker just before sending, and toJson serialises
 * them for the broadcast. fromJson restores them on the receiving side, with subclasses calling
 * super first and then adding their own keys.
 */
package tv.tok.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Trackable {

    private String clientId;
    private String userId;
    /**
     * Milliseconds since the epoch, set at fill time. It has no getter and leaves the object only
     * through JSON.
     */
    private long timestamp;
    private String appId;
    private String appPackage;
    private String appVersion;
    private int visitCounter;
    private String screenResolution;
    private String userLanguage;

    String getClientId() {
        return clientId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    String getAppPackage() {
        return appPackage;
    }

    void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    String getAppVersion() {
        return appVersion;
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    int getVisitCounter() {
        return visitCounter;
    }

    void setVisitCounter(int visitCounter) {
        this.visitCounter = visitCounter;
    }

    String getUserLanguage() {
        return userLanguage;
    }

    void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    String getScreenResolution() {
        return screenResolution;
    }

    void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public JSONObject toJson() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("clientId", clientId);
            // A null user id is left out rather than written, and fromJson's optString with a null
            // fallback turns that back into null.
            if (userId != null) {
                jo.put("userId", userId);
            }
            jo.put("appId", appId);
            jo.put("appPackage", appPackage);
            jo.put("appVersion", appVersion);
            jo.put("visitCounter", visitCounter);
            jo.put("userLanguage", userLanguage);
            jo.put("screenResolution", screenResolution);
            jo.put("timestamp", timestamp);
            return jo;
        } catch (Throwable e) {
            throw new RuntimeException("unexpected exception", e);
        }
    }

    /**
     * Every field except the user id is required: getString, getInt and getLong throw
     * JSONException on a missing key, and the receiver then drops the record. Returns this, so a
     * fresh instance can be built and read in one expression.
     */
    public Trackable fromJson(JSONObject jo) throws JSONException {
        clientId = jo.getString("clientId");
        userId = jo.optString("userId", null);
        appId = jo.getString("appId");
        appPackage = jo.getString("appPackage");
        appVersion = jo.getString("appVersion");
        visitCounter = jo.getInt("visitCounter");
        screenResolution = jo.getString("screenResolution");
        userLanguage = jo.getString("userLanguage");
        timestamp = jo.getLong("timestamp");
        return this;
    }

}
