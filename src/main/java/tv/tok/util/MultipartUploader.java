package tv.tok.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import tv.tok.progress.ProgressListener;

/**
 * Posts form fields and one file as multipart/form-data and returns the reply body.
 */
public class MultipartUploader {

    public static String upload(String url, Properties fields, String fileName, String contentType, byte[] data) throws IOException {
        return upload(url, fields, fileName, contentType, new ByteArrayInputStream(data), data.length, null);
    }

    /**
     * The file goes last, in the part "file". Progress runs from 0 to 100 over the file's bytes.
     * A reply other than 2xx is an IOException.
     */
    public static String upload(String url, Properties fields, String fileName, String contentType,
                                InputStream stream, long length, ProgressListener progress) throws IOException {
        String boundary = "----toktv" + RandomStrings.generate(16);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (Map.Entry<Object, Object> field : fields.entrySet()) {
            head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                    + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
        }
        head.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setFixedLengthStreamingMode(head.size() + length + tail.length);
            OutputStream out = conn.getOutputStream();
            head.writeTo(out);
            byte[] buf = new byte[8192];
            long sent = 0;
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
                sent += n;
                if (progress != null && length > 0) {
                    progress.setProgress((int) (sent * 100 / length));
                }
            }
            out.write(tail);
            out.close();

            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("upload to " + url + " failed with HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                IoUtils.copy(in, body);
                return body.toString("UTF-8");
            } finally {
                IoUtils.closeQuietly(in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
