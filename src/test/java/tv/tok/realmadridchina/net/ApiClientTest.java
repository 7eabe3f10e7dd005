package tv.tok.realmadridchina.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import tv.tok.realmadridchina.AppConfig;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.model.HttpResp;
import tv.tok.realmadridchina.model.User;
import tv.tok.realmadridchina.util.Md5Util;

/**
 * Sign-up, sign-in and password recovery through the user API against the REST stand-in
 * (stubs/http_server.py, started by stubs/start.sh), as LoginActivity calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientTest {

    private static ApiClient.UserApi api;

    @BeforeClass
    public static void configure() {
        AppState.config = AppConfig.fromContext(RuntimeEnvironment.getApplication());
        api = ApiClient.getInstance().userApi();
    }

    private static Map<String, String> body(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** The last code sent to phone, read from the stand-in's outbox as the user reads a text message. */
    private static String codeSentTo(String phone) throws Exception {
        try (InputStream in = new URL(AppState.config.getRestServicesBaseUrl() + "users/v1/sent").openStream()) {
            JSONArray sent = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            String code = null;
            for (int i = 0; i < sent.length(); i++) {
                JSONObject message = sent.getJSONObject(i);
                if (phone.equals(message.getString("phoneNumber")))
                    code = message.getString("code");
            }
            return code;
        }
    }

    private static String signUp(String password) throws Exception {
        String phone = "139" + (10000000 + new Random().nextInt(90000000));
        assertTrue(api.sendCode(body("phoneNumber", phone, "stage", "register")).execute().body().isSuccess());
        String code = codeSentTo(phone);
        assertTrue(api.validateCode(body("phoneNumber", phone, "checkCode", code)).execute().body().isSuccess());
        assertTrue(api.register(body("phoneNumber", phone, "password", Md5Util.md5(password), "checkCode", code), "")
                .execute().body().isSuccess());
        return phone;
    }

    private static HttpResp<User> signIn(String phone, String password) throws Exception {
        return api.login(body("phoneNumber", phone, "password", Md5Util.md5(password)), "").execute().body();
    }

    @Test
    public void signsUpWithACodeAndSignsIn() throws Exception {
        String phone = signUp("secret1");
        HttpResp<User> resp = signIn(phone, "secret1");
        assertTrue(resp.isSuccess());
        assertEquals(32, resp.getData().getToken().length());

        HttpResp<User> wrong = signIn(phone, "secret2");
        assertFalse(wrong.isSuccess());
        assertEquals("wrong phone number or password", wrong.getMessage());
    }

    @Test
    public void recoversThePasswordWithACode() throws Exception {
        String phone = signUp("secret1");
        assertTrue(api.sendCode(body("phoneNumber", phone, "stage", "reset")).execute().body().isSuccess());
        String code = codeSentTo(phone);
        assertTrue(api.updateUser(phone, "", body("password", Md5Util.md5("secret2"), "checkCode", code))
                .execute().body().isSuccess());
        assertFalse(signIn(phone, "secret1").isSuccess());
        assertTrue(signIn(phone, "secret2").isSuccess());
    }
}
