package tv.tok.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.TokTvConfig;

/** The overlay's video ad, loaded from the HTTP stand-in's /ads (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdsManagerTest {

    private static final String ADS = "http://127.0.0.1:8090/ads";

    @Test
    public void aRequestedVideoAdReachesTheOverlaysListener() throws Exception {
        String id = UUID.randomUUID().toString();

        AdRequest request = requestVideoAd(id);

        assertEquals(id, request.getAdId());
        assertEquals("http://127.0.0.1:8090/files/0", ((Ad.VideoAd) request.getAd()).getVideoUrl());
    }

    /** Puts a video ad on the HTTP stand-in and requests it as the overlay does; returns what reached the overlay's listener. */
    public static AdRequest requestVideoAd(String id) throws Exception {
        TokTvConfig.appContext = RuntimeEnvironment.getApplication();
        HttpURLConnection post = (HttpURLConnection) new URL(ADS).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"id\":\"" + id + "\",\"type\":\"video\",\"adVideoURL\":\"http://127.0.0.1:8090/files/0\","
                    + "\"adDestinationURL\":\"http://127.0.0.1:8090/web/sponsors.html\"}").getBytes("UTF-8"));
        }
        assertEquals(200, post.getResponseCode());

        final AdRequest[] ready = {null};
        AdsManager.AdListener listener = request -> ready[0] = request;
        AdsManager.getInstance().setListener(listener);
        AdsManager.getInstance().requestAd(ADS, id);
        for (int i = 0; i < 100 && ready[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        AdsManager.getInstance().removeListener(listener);
        return ready[0];
    }
}
