package tv.tok.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

import tv.tok.progress.ProgressListener;

/** Needs stubs/http_server.py on 127.0.0.1:8090 (stubs/start.sh). */
public class MultipartUploaderTest {

    @Test
    public void uploadedFileComesBackFromTheReturnedUrl() throws Exception {
        byte[] data = "picture bytes".getBytes("UTF-8");
        Properties fields = new Properties();
        fields.put("user", 42);
        fields.put("token", "tok");
        final int[] last = {0};
        String reply = MultipartUploader.upload("http://127.0.0.1:8090/upload", fields, "a.jpg", "image/jpeg",
                new ByteArrayInputStream(data), data.length, new ProgressListener() {
                    @Override
                    protected void onProgress(int progress) {
                        last[0] = progress;
                    }
                });

        String url = new JSONObject(reply).getString("url");
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        IoUtils.copy(in, back);
        in.close();
        assertEquals("picture bytes", back.toString("UTF-8"));
        assertEquals(100, last[0]);
    }

    @Test(expected = IOException.class)
    public void aRefusedUploadThrows() throws Exception {
        MultipartUploader.upload("http://127.0.0.1:8090/no-such-service", new Properties(), "a.jpg", "image/jpeg", new byte[] {1});
    }
}
