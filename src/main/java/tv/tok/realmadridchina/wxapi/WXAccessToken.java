package tv.tok.realmadridchina.wxapi;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat's OAuth access-token answer, read by Gson.
 */
public class WXAccessToken {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("openid")
    private String openId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }
}
