/*
 * Turns a rebuilt hit into form-encoded parameters and posts them to the endpoint. send picks the
 * screen or event builder by subclass, and each builder adds the shared parameters, then its own,
 * then the custom dimensions. post writes them as the request body and treats any status other
 * than 200 as an IOException, which lets the caller retry.
 */
package tv.tok.analytics;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/* package */ class GaSender {

    public static void send(GaHit hit, String endpointUrl) throws Exception {
        if (hit instanceof GaScreenHit) {
            sendScreen((GaScreenHit)hit, endpointUrl);
        }
        else if (hit instanceof GaEventHit) {
            // Hits of any other subclass fall through and are not sent.
            sendEvent((GaEventHit)hit, endpointUrl);
        }
    }

    private static void sendScreen(GaScreenHit hit, String endpointUrl) throws Exception {
        Map<String, String> params = new HashMap<>();

        addCommonParams(params, hit);

        params.put("t", "screenview");
        // The plain cd key carries the screen name here, while numbered cd keys carry the custom
        // dimensions.
        params.put("cd", hit.getScreenName());

        addCustomDimensions(hit, params);

        post(endpointUrl, params);
    }

    private static void sendEvent(GaEventHit hit, String endpointUrl) throws Exception {
        Map<String, String> params = new HashMap<>();

        addCommonParams(params, hit);

        params.put("t", "event");
        // Null event fields are left out instead of being sent as empty values.
        if (hit.getCategory() != null) {
            params.put("ec", hit.getCategory());
        }
        if (hit.getAction() != null) {
            params.put("ea", hit.getAction());
        }
        if (hit.getLabel() != null) {
            params.put("el", hit.getLabel());
        }
        if (hit.getValue() != null) {
            params.put("ev", String.valueOf(hit.getValue()));
        }

        addCustomDimensions(hit, params);

        post(endpointUrl, params);
    }

    private static void addCommonParams(Map<String, String> params, GaHit hit) {
        params.put("v", "1");
        params.put("tid", hit.getTrackingId());
        params.put("cid", hit.getClientId());
        params.put("av", hit.getAppVersion());
        params.put("an", hit.getAppName());
        params.put("aid", hit.getAppId());
        // The language comes from the default locale at send time, not from the hit.
        params.put("ul", Locale.getDefault().getLanguage());
    }

    private static void addCustomDimensions(GaHit hit, Map<String, String> params) {
        Map<Integer, String> cd = hit.getCustomDimensions();
        if (cd != null && ! cd.isEmpty()) {
            for (int key : cd.keySet()) {
                // Each dimension index becomes its own key; for example, index 3 with value gold
                // adds cd3=gold.
                params.put("cd" + key, cd.get(key));
            }
        }
    }

    private static void post(String url, Map<String, String> params) throws InterruptedException, IOException {
        String query = null;

        // A null or empty map leaves query null, and the request then goes out with no body and no
        // Content-Type.
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for(Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                if (entry.getValue() == null) {
                    Log.i("GASender", "request param " + entry.getKey() + " " + entry.getValue());
                }
                // Keys and values are URL-encoded as UTF-8, so "a b" becomes "a+b". Pairs are
                // joined with '&' in the map's iteration order.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            query = sb.toString();
        }

        final String USER_AGENT_KEY       = "User-Agent";
        final String CONTENT_TYPE_KEY   = "Content-Type";
        final String CACHE_CONTROL_KEY    = "Cache-Control";

        String userAgent = System.getProperty("http.agent");
        String contentType = "application/x-www-form-urlencoded";
        String cacheControl = "max-age=0";

        // This is a static setting that applies to every HttpURLConnection in the process.
        HttpURLConnection.setFollowRedirects(true);

        URL obj = new URL(url);
        HttpURLConnection httpcon = (HttpURLConnection) obj.openConnection();
        try {
        // Connecting waits up to 20 seconds, and each read up to 30 seconds, before throwing.
        httpcon.setConnectTimeout(20000);
        httpcon.setReadTimeout(30000);
        httpcon.setDoOutput(true);
        httpcon.setRequestMethod("POST");
        httpcon.setRequestProperty(USER_AGENT_KEY, userAgent);
        httpcon.setRequestProperty(CACHE_CONTROL_KEY, cacheControl);

        if (query != null) {
            // Post parameters.
            httpcon.setRequestProperty(CONTENT_TYPE_KEY, contentType);

            BufferedWriter writer = null;

            try {
                writer = new BufferedWriter(new OutputStreamWriter(httpcon.getOutputStream()));
                writer.write(query);
                writer.flush();
            }
            finally {
                if (writer != null) {
                    try { writer.close(); } catch (Throwable ex) {}
                }
            }
        }

        // Retrieve response
        int responseCode = httpcon.getResponseCode();
        // Any reply other than 200, including other 2xx codes, is thrown as an IOException.
        if(responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("response code " + responseCode);
        }
        } finally {
            // disconnect runs in finally, so the connection is released on both success and
            // failure.
            httpcon.disconnect();
        }
    }

}
