/*
 * Builds one shared OkHttp client and two Retrofit instances that use it: one on the REST services
 * base URL and one on the WeChat API base URL, both read from AppState.config. The client has
 * 10-second connect and read timeouts and a logging interceptor. Callers get the lazily created
 * singleton through getInstance, then take a UserApi or WeChatApi proxy from it. Each method on
 * those proxies only returns a Call, which the caller must execute or enqueue. Both instances turn
 * request and response bodies into and out of JSON with Gson.
 */
package tv.tok.realmadridchina.net;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.model.HttpResp;
import tv.tok.realmadridchina.model.User;
import tv.tok.realmadridchina.wxapi.WXAccessToken;
import tv.tok.realmadridchina.wxapi.WXUserInfo;

/**
 * Lazily created holder of the Retrofit instances for the user API and the WeChat API.
 */
public class ApiClient {

    private static ApiClient instance;
    private Retrofit retrofit;
    private Retrofit weChatRetrofit;

    /**
     * Reads both base URLs from AppState.config, so the config must be set before the first
     * getInstance call.
     */
    private ApiClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(10 * 1000, TimeUnit.MILLISECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(AppState.config.getRestServicesBaseUrl())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // newBuilder keeps the OkHttp client and the Gson converter, so WeChat calls get the same
        // timeouts and JSON handling and differ only in base URL.
        weChatRetrofit = retrofit.newBuilder().baseUrl(AppState.config.getWechatApiBaseUrl()).build();
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Paths resolve against the REST services base URL. Gson serializes each Map body as a flat
     * JSON object of string fields. The methods that take a device id send it as the equipmentnum
     * header.
     */
    public interface UserApi {

        @Headers({"systemtypeid:1"})
        @PUT("users/v1/user")
        Call<HttpResp> updateUser(@Query("mobileNum") String phone, @Header("equipmentnum") String deviceId,
                                  @Body Map<String, String> params);

        @Headers({"systemtypeid:1"})
        @POST("users/v1/login-wx")
        Call<HttpResp<User>> loginWithWeChat(@Header("equipmentnum") String deviceId, @Body Map<String, String> params);

        @POST("users/v1/sendcode")
        Call<HttpResp> sendCode(@Body Map<String, String> params);

        @Headers({"systemtypeid:1"})
        @POST("users/v1/login")
        Call<HttpResp<User>> login(@Body Map<String, String> params, @Header("equipmentnum") String deviceId);

        @POST("users/v1/validatecode")
        Call<HttpResp> validateCode(@Body Map<String, String> params);

        @Headers({"systemtypeid:1"})
        @POST("users/v1/register")
        Call<HttpResp> register(@Body Map<String, String> params, @Header("equipmentnum") String deviceId);
    }

    /**
     * These calls go to the WeChat base URL. WeChat sends access_token and openid in the
     * getAccessToken result, and getUserInfo takes them back as its query parameters.
     */
    public interface WeChatApi {

        /**
         * Relative to the WeChat API's base URL (setting wechat_api_base_url).
         */
        @GET("sns/oauth2/access_token?grant_type=authorization_code")
        Call<WXAccessToken> getAccessToken(
                @Query("appid") String appId,
                @Query("secret") String secret,
                @Query("code") String code
        );

        @GET("sns/userinfo")
        Call<WXUserInfo> getUserInfo(
                @Query("access_token") String accessToken,
                @Query("openid") String openId
        );

    }

    /**
     * Retrofit builds a new proxy on each call, so a caller can keep the returned proxy and reuse
     * it.
     */
    public UserApi userApi() {
        return retrofit.create(UserApi.class);
    }

    public WeChatApi weChatApi() {
        return weChatRetrofit.create(WeChatApi.class);
    }
}
