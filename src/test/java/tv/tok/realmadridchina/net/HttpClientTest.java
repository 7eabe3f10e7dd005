package tv.tok.realmadridchina.net;

import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.realmadridchina.util.IoUtils;

/** The app's HttpClient against stubs/http_server.py on 127.0.0.1:8090 (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

    @Test
    public void aPostWithParamsReachesTheServerAsAForm() throws Exception {
        String place = UUID.randomUUID().toString();
        HttpClient.Request post = new HttpClient.Request();
        post.method = HttpClient.Method.POST;
        post.params = new HashMap<>();
        post.params.put("place", place);

        HttpClient.execute(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8090/geolocation", post).getStream().close();

        // the stand-in keeps each posted form and lists them on a GET
        Reader kept = new InputStreamReader(new URL("http://127.0.0.1:8090/geolocation").openStream(), "UTF-8");
        String forms = IoUtils.readToString(kept);
        kept.close();
        assertTrue(forms, forms.contains("{\"place\": \"" + place + "\"}"));
    }
}
