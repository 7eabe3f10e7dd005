/*
 * Holds one crash report's device, OS, app, SDK, stack trace, time and optional user fields,
 * filled through setters and serialized to a flat JSON object with toJson. fromJson reads that
 * same JSON back into an instance, so a report can be written to a file or an Intent extra and
 * rebuilt later. The two methods share the same key names, which must stay in step.
 */
package tv.tok.crashreport;

import org.json.JSONException;
import org.json.JSONObject;

class CrashReport {

    private String appId;
    private String appVersion;
    private String deviceBrand;
    private String deviceModel;
    private String osName;
    private String osVersion;
    private String sdkVersion;
    private String stackTrace;
    private long timestamp;
    private String user;

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        return "Report{" +
                "deviceBrand='" + deviceBrand + '\'' +
                ", deviceModel='" + deviceModel + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", osName='" + osName + '\'' +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                ", stackTrace='" + stackTrace + '\'' +
                ", timestamp=" + timestamp +
                ", user=" + user +
                '}';
    }

    /**
     * Builds the JSON with one key per field; user is added only when non-null, and any failure is
     * rethrown unchecked so callers need no try block.
     */
    public String toJson() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("timestamp", timestamp);
            jobj.put("deviceBrand", deviceBrand);
            jobj.put("deviceModel", deviceModel);
            jobj.put("osName", osName);
            jobj.put("osVersion", osVersion);
            jobj.put("appId", appId);
            jobj.put("appVersion", appVersion);
            jobj.put("sdkVersion", sdkVersion);
            jobj.put("stackTrace", stackTrace);
            if (user != null) {
                jobj.put("user", user);
            }
            return jobj.toString();
        } catch(Throwable ex) {
            throw new RuntimeException("unexpected exception", ex);
        }
    }

    /**
     * Overwrites this instance from JSON and returns it for chaining. Every key except user is
     * read with a required getter, so JSON lacking any of them, for example one saved without
     * sdkVersion, throws JSONException; a missing user leaves the field null.
     */
    public CrashReport fromJson(String json) throws JSONException {
        JSONObject jobj = new JSONObject(json);
        timestamp = jobj.getLong("timestamp");
        deviceBrand = jobj.getString("deviceBrand");
        deviceModel = jobj.getString("deviceModel");
        osName = jobj.getString("osName");
        osVersion = jobj.getString("osVersion");
        appId = jobj.getString("appId");
        appVersion = jobj.getString("appVersion");
        sdkVersion = jobj.getString("sdkVersion");
        stackTrace = jobj.getString("stackTrace");
        user = jobj.optString("user", null);
        return this;
    }

}
