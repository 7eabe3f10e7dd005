/*
 * Sends one crash report as a JSON POST to the endpoint URL from app resources and treats anything
 * but HTTP 200 as failure. A socket factory from an SSL context with default key and trust
 * managers is built once in the static block and applied to HTTPS connections. If that setup
 * throws, the factory stays null and connections keep their own default.
 */
package tv.tok.crashreport;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import tv.tok.R;
import tv.tok.util.IoUtils;

/**
 * Internal utility that uploads crash reports to an endpoint.
 */
class CrashReportUploader {

    private static SSLSocketFactory socketFactory;

    static {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("SSL");
            // null trust managers select the platform's default certificate validation
            sslContext.init(null, null, new java.security.SecureRandom());
        } catch (Throwable ex) {
            sslContext = null;
        }
        if (sslContext != null) {
            socketFactory = sslContext.getSocketFactory();
        } else {
            socketFactory = null;
        }
    }

	public static void upload(Context context, CrashReport report) throws Exception {

        String location = context.getString(R.string.toktv_cr_endpointUrl);
        String userAgent = System.getProperty("http.agent");
        String bodyString = report.toJson();

        // setFollowRedirects is a static setting, so this changes redirect handling for every
        // HttpURLConnection in the process.
        HttpURLConnection.setFollowRedirects(true);
        HttpURLConnection connection = (HttpURLConnection)new URL(location).openConnection();

        if (connection instanceof HttpsURLConnection && socketFactory != null) {
            ((HttpsURLConnection)connection).setSSLSocketFactory(socketFactory);
        }

        // Allows 20 seconds to connect and 30 seconds per read.
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(30 * 1000);

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Cache-Control", "max-age=0");
        connection.setRequestProperty("Content-Type", "application/json");

        try {
            // The body is written and the writer closed before the response code is read, since
            // reading it completes the request.
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(
                        new OutputStreamWriter(connection.getOutputStream()));
                writer.write(bodyString);
                writer.flush();
            } finally {
                IoUtils.closeQuietly(writer);
            }

            int status = connection.getResponseCode();
            // A 201 or 204 also throws here; the IOException reaches drainQueue, which decides
            // whether to retry.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("response code " + status);
            }
        } finally {
            connection.disconnect();
        }

    }

}
