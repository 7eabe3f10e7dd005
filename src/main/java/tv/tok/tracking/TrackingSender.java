/*
 * Turns a tracked record into form-encoded parameters and POSTs them to the configured endpoint.
 * send picks the builder for the record's subclass. Both builders start from the same common
 * parameters and add their own action fields. post makes the request and throws on any status but
 * 200, which the receiver uses to start a retry. When debug logging is on, each successful send is
 * written to the verbose log.
 */
package tv.tok.tracking;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/*package*/ class TrackingSender {

    private static final String TAG = TokTvConfig.logTagPrefix + ".PWSender";

    /**
     * A record of any other subclass is skipped without error and so counts as sent.
     */
    public static void send(Trackable trackable, String endpointUrl) throws Exception {
        if (trackable instanceof ScreenViewTrackable) {
            sendScreenView((ScreenViewTrackable) trackable, endpointUrl);
        } else if (trackable instanceof EventTrackable) {
            sendEvent((EventTrackable) trackable, endpointUrl);
        }
    }

    private static void sendScreenView(ScreenViewTrackable t, String endpointUrl) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        addCommonParams(params, t);
        // The screen name is appended to a fixed prefix; a null name becomes the text null.
        params.put("action_name", "screenview/" + t.getScreenName());
        post(endpointUrl, params);
        // Logging runs only after post returns, so a failed request never reaches this branch.
        if (TokTvEnvironment.getInstance(TokTvConfig.appContext).isDebugLogEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("PW screenview successfully sent:\n");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append("   ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            Log.v(TAG, sb.toString());
        }
    }

    private static void sendEvent(EventTrackable t, String endpointUrl) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        addCommonParams(params, t);
        params.put("action_name", "event");
        // Each event field is sent only when set. fromJson already requires category and action,
        // but label and value may be absent.
        if (t.getCategory() != null) {
            params.put("e_c", t.getCategory());
        }
        if (t.getAction() != null) {
            params.put("e_a", t.getAction());
        }
        if (t.getLabel() != null) {
            params.put("e_n", t.getLabel());
        }
        if (t.getValue() != null) {
            params.put("e_v", String.valueOf(t.getValue()));
        }
        post(endpointUrl, params);
        if (TokTvEnvironment.getInstance(TokTvConfig.appContext).isDebugLogEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("PW event successfully sent:\n");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append("   ").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            Log.v(TAG, sb.toString());
        }
    }

    private static void addCommonParams(Map<String, String> params, Trackable t) {
        // Custom variables form a JSON object keyed by slots 1 to 3. Each slot holds a [name,
        // value] array for the app id, package or version, and the whole object is sent as one
        // string parameter.
        JSONObject jsonCvars = new JSONObject();
        try {
            jsonCvars.put("1", new JSONArray().put("app_id").put(t.getAppId()));
            jsonCvars.put("2", new JSONArray().put("app_bundle").put(t.getAppPackage()));
            jsonCvars.put("3", new JSONArray().put("app_version").put(t.getAppVersion()));
        } catch (JSONException e) {
            // ignore
        }
        params.put("idsite", "1");
        params.put("rec", "1");
        params.put("apiv", "1");
        // A random integer from 0 to 999999999, so requests that are otherwise identical still
        // differ.
        params.put("rand", String.valueOf((int) Math.floor(Math.random() * 1000000000)));
        params.put("url", "http://app.example/");
        params.put("lang", t.getUserLanguage());
        params.put("res", t.getScreenResolution());
        params.put("cid", t.getClientId());
        String uid = t.getUserId();
        if (uid != null) {
            params.put("uid", uid);
        }
        params.put("_id", t.getClientId());
        params.put("_idvc", String.valueOf(t.getVisitCounter()));
        params.put("_cvar", jsonCvars.toString());
    }

    private static void post(String endpointUrl, Map<String, String> params) throws IOException {
        String encodedParams = null;
        // A null or empty map leaves encodedParams null, so the request goes out with no body and
        // no Content-Type.
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // HashMap iteration order is unspecified, so the order of parameters in the body can
            // vary.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // A null value is logged and sent as an empty string, so the key stays in the
                // body.
                if (entry.getValue() == null) {
                    Log.i("PWSender", "request param " + entry.getKey() + " " + entry.getValue());
                }
                sb.append(encode(entry.getKey()));
                sb.append('=');
                // Values are UTF-8 form-encoded; the key goes through encode, which does the same.
                sb.append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            encodedParams = sb.toString();
        }
        String originalUserAgent = System.getProperty("http.agent");
        boolean autoRedirect = true;
        // setFollowRedirects is static and applies to every HttpURLConnection in the process, not
        // just this one.
        HttpURLConnection.setFollowRedirects(autoRedirect);
        HttpURLConnection conn = (HttpURLConnection) new URL(endpointUrl).openConnection();
        try {
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The value of the system http.agent property is sent as the user agent.
            conn.setRequestProperty("User-Agent", originalUserAgent);
            conn.setRequestProperty("Cache-Control", "max-age=0");
            if (encodedParams != null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                BufferedWriter writer = null;
                try {
                    // The body is already ASCII after URL encoding, so the writer's default
                    // charset leaves it unchanged.
                    writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
                    writer.write(encodedParams);
                    writer.flush();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Throwable t) {
                            // ignore
                        }
                    }
                }
            }
            // Reading the response code completes the request. Any status but 200, other 2xx codes
            // included, throws and so counts as a failure for retry.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("response code " + responseCode);
            }
        } finally {
            // Disconnect runs after success and after any failure once the connection is open.
            conn.disconnect();
        }
    }

    /**
     * Returns the UTF-8 form-encoded parameter, or null for a null input or an encoding error.
     */
    private static String encode(String param) {
        try {
            if (param != null) {
                return URLEncoder.encode(param, "UTF-8");
            }
        } catch (Throwable t) {
            // ignore
        }
        return null;
    }

}
