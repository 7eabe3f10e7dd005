package tv.tok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.session.Session;
import tv.tok.util.IoUtils;

/** Needs the HTTP and XMPP stand-ins of stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TokTvTest {

    @Test
    public void theStartedSdkSendsItsReportsAndSignsInTheHostsIdentity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String mark = UUID.randomUUID().toString();

        // a crash report the last run saved: sent at start when it carries this SDK's version
        JSONObject report = new JSONObject().put("timestamp", 1L).put("appId", "a").put("appVersion", "1")
                .put("deviceBrand", "b").put("deviceModel", "m").put("osName", "Android").put("osVersion", "15")
                .put("sdkVersion", "3.0.9 (52)").put("stackTrace", "crash " + mark);
        File dir = new File(app.getExternalFilesDir(null), ".toktv-crashreporter");
        dir.mkdirs();
        IoUtils.writeString(report.toString(), new File(dir, "1.json"));

        // as on a device: the provider is attached before the Application's onCreate
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        TokTv.onApplicationCreate(app);
        Analytics.track(app, "Social", "Message", "label " + mark, 1L);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(arrives("/cr", "crash " + mark));
        assertTrue(arrives("/ga", "label " + mark));
        assertTrue(arrives("/pw", "label " + mark));

        // the host's identity: registered with the XMPP stand-in, then logged in
        final boolean[] succeeded = {false};
        TokTvEngine.getInstance().addListener(new TokTvEngine.LoginListener() {
            @Override
            public void onLoginSucceeded() {
                succeeded[0] = true;
            }
        });
        TokTv.setUserIdentity("access_token", "token-" + mark);
        for (int i = 0; i < 200 && !succeeded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(succeeded[0] && Session.isLoggedIn());
        assertEquals("access_token", Session.getSession().provider);
    }

    private static boolean arrives(String path, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            InputStream in = new URL("http://127.0.0.1:8090" + path).openStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            IoUtils.copy(in, body);
            in.close();
            if (body.toString("UTF-8").contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
