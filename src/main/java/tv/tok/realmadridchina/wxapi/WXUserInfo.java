package tv.tok.realmadridchina.wxapi;

import com.google.gson.annotations.SerializedName;

/**
 * WeChat's user-info answer, read by Gson.
 */
public class WXUserInfo {

    @SerializedName("openid")
    private String openId;
    @SerializedName("unionid")
    private String unionId;
    @SerializedName("nickname")
    private String nickName;
    @SerializedName("headimgurl")
    private String headImgUrl;

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }
}
