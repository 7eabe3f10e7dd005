/*
 * An activity that receives WeChat SDK callbacks and, on a successful authorization, runs a chain
 * of three asynchronous requests. It exchanges the code for a WeChat access token, fetches the
 * WeChat user profile, and logs into the app's user API with that profile. Each step starts the
 * next only on success. Network failures, non-success statuses, a null profile or a rejected login
 * end in finishWithToken(null). finishWithToken broadcasts the outcome locally under one action
 * and closes the activity, so listeners learn the result only through that broadcast.
 */
package tv.tok.realmadridchina.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.tok.realmadridchina.AppConfig;
import tv.tok.realmadridchina.model.HttpResp;
import tv.tok.realmadridchina.model.User;
import tv.tok.realmadridchina.net.ApiClient;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.fromContext(this).getWechatAppId());
        // handleIntent parses the WeChat intent and calls back onReq or onResp on this activity.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later WeChat callbacks delivered to a running instance are parsed here with the same
        // handler.
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d("Wechat phoneLogin", "onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only authorization results are handled; other response types leave the activity open
        // without a broadcast.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    // On ERR_OK, the code from SendAuth.Resp starts the token exchange. Any other
                    // error code reports no token at once.
                    if (baseResp instanceof SendAuth.Resp) {
                        requestAccessToken(((SendAuth.Resp) baseResp).code);
                    }
                    break;
                default:
                    finishWithToken(null);
                    break;
            }
        }
    }

    private void requestAccessToken(String code) {
        String appId = AppConfig.fromContext(this).getWechatAppId();
        String secret = AppConfig.fromContext(this).getWechatAppSecret();
        // The app id and app secret from AppConfig are sent together with the code through
        // ApiClient's weChatApi service.
        ApiClient.getInstance().weChatApi().getAccessToken(appId, secret, code).enqueue(new Callback<WXAccessToken>() {
            @Override
            public void onResponse(Call<WXAccessToken> call, Response<WXAccessToken> response) {
                if (response.isSuccessful()) {
                    WXAccessToken accessToken = response.body();
                    // The refresh token and open id are carried forward because the final login
                    // request sends them along with the profile.
                    requestUserInfo(accessToken.getAccessToken(), accessToken.getRefreshToken(), accessToken.getOpenId());
                } else {
                    finishWithToken(null);
                }
            }

            @Override
            public void onFailure(Call<WXAccessToken> call, Throwable t) {
                finishWithToken(null);
            }
        });
    }

    private void requestUserInfo(final String accessToken, final String refreshToken, final String openId) {
        ApiClient.getInstance().weChatApi().getUserInfo(accessToken, openId).enqueue(new Callback<WXUserInfo>() {
            @Override
            public void onResponse(Call<WXUserInfo> call, Response<WXUserInfo> response) {
                if (response.isSuccessful()) {
                    // A successful status with an empty body passes null, which loginWithUserInfo
                    // treats as failure.
                    loginWithUserInfo(response.body(), accessToken, refreshToken);
                } else {
                    finishWithToken(null);
                }
            }

            @Override
            public void onFailure(Call<WXUserInfo> call, Throwable t) {
                finishWithToken(null);
            }
        });
    }

    private void loginWithUserInfo(WXUserInfo userInfo, final String accessToken, String refreshToken) {
        if (userInfo != null) {
            // The push registration id from PushAgent becomes the client argument of the login
            // call.
            String client = PushAgent.getInstance(this).getRegistrationId();
            Map<String, String> params = new HashMap<>();
            // Keys are sent exactly as written, mixed casing included; authorizedtypeid is a
            // constant and the rest copy the profile and both tokens.
            params.put("authorizedtypeid", "1");
            params.put("openid", userInfo.getOpenId());
            params.put("unionId", userInfo.getUnionId());
            params.put("accessToken", accessToken);
            params.put("refreshtoken", refreshToken);
            params.put("nickName", userInfo.getNickName());
            params.put("headimgurl", userInfo.getHeadImgUrl());
            ApiClient.getInstance().userApi().loginWithWeChat(client, params).enqueue(new Callback<HttpResp<User>>() {
                @Override
                public void onResponse(Call<HttpResp<User>> call, Response<HttpResp<User>> response) {
                    if (response.isSuccessful()) {
                        HttpResp<User> resp = response.body();
                        // A 2xx status is not enough: the body's own success flag and a non-null
                        // user are also required before the user's token is passed on.
                        if (resp.isSuccess() && resp.getData() != null) {
                            finishWithToken(resp.getData().getToken());
                        } else {
                            finishWithToken(null);
                        }
                    } else {
                        finishWithToken(null);
                    }
                }

                @Override
                public void onFailure(Call<HttpResp<User>> call, Throwable t) {
                    finishWithToken(null);
                }
            });
        } else
            finishWithToken(null);
    }

    private void finishWithToken(String accessToken) {
        Intent data = new Intent("action_wx_access_token_result");
        // A null or empty token is broadcast without the extra, so receivers tell failure by its
        // absence.
        if (!TextUtils.isEmpty(accessToken)) {
            data.putExtra("extra_access_token", accessToken);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
        finish();
    }
}
