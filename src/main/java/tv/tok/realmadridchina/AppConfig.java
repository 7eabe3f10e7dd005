/*
 * Loads a set of string and boolean settings from Android resources into an object whose fields
 * can only be read from outside. The private constructor leaves fromContext as the only way to
 * build one. That method reads every field once, and the getters then return those stored values
 * unchanged.
 */
package tv.tok.realmadridchina;

import android.content.Context;

/**
 * Reads configuration values from app resources.
 */
public class AppConfig {

    /* app config settings */
    private String soldanorUrl;
    private String soldanorAdapter;
    private String wechatAppId;
    private String wechatAppSecret;
    private String restServicesBaseUrl;
    private String wechatApiBaseUrl;
    /**
     * This is the only setting read from a bool resource; the others are all strings.
     */
    private boolean debugEnabled;

    private AppConfig() {
        /* only expose the static method to instantiate the object */
    }

    public String getSoldanorUrl() {
        return soldanorUrl;
    }

    public String getSoldanorAdapter() {
        return soldanorAdapter;
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public String getRestServicesBaseUrl() {
        return restServicesBaseUrl;
    }

    public String getWechatApiBaseUrl() {
        return wechatApiBaseUrl;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Every field is assigned before the object is returned, so a caller never gets a partly
     * filled config. The values reflect whichever resource set the given Context resolves.
     */
    public static AppConfig fromContext(Context context) {
        AppConfig value = new AppConfig();
        value.soldanorUrl      = context.getString(R.string.soldanor_url);
        value.soldanorAdapter  = context.getString(R.string.soldanor_adapter);
        value.wechatAppId           = context.getString(R.string.wechat_app_id);
        value.wechatAppSecret       = context.getString(R.string.wechat_app_secret);
        value.restServicesBaseUrl   = context.getString(R.string.rest_services_base_url);
        value.wechatApiBaseUrl      = context.getString(R.string.wechat_api_base_url);
        value.debugEnabled          = context.getResources().getBoolean(R.bool.debug_enabled);
        return value;
    }

}
