/*
 * Flattens three shapes of incoming signalling JSON into one value: status messages, feed events
 * and request responses. Each static parser builds a fresh object and swallows JSONException, so a
 * message with a missing key comes back partly filled rather than failing. Callers branch on the
 * type field and read extra data, such as "jsep", from the kept JSON object.
 */
package tv.tok.conference.janus;

import org.json.JSONException;
import org.json.JSONObject;

public class JanusMessage {
    private String feed;
    private String medium;
    private String status;
    private String type;
    private JSONObject json;
    private Error error;
    private String transaction;

    public String getFeed() {
        return feed;
    }

    public String getMedium() {
        return medium;
    }

    public String getType() {
        return type;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    /**
     * Type is always "webrtc". The raw json is attached last, so if "status", "feed" or "medium"
     * is missing, json stays null along with every field after the missing key.
     */
    public static JanusMessage parseStatusMessage(JSONObject json) {
        JanusMessage result = new JanusMessage();
        try {
            result.status = json.getString("status");
            result.feed = json.getString("feed");
            result.medium = json.getString("medium");
            result.type = "webrtc";
            result.json = json;
        } catch (JSONException error) {
        }
        return result;
    }

    /**
     * Feed and medium come from a nested "feed" object and the type from "event". For example,
     * {"event":"new","feed":{"feed":"f1","medium":"video"}} gives type "new", feed "f1" and medium
     * "video".
     */
    public static JanusMessage parseEventMessage(JSONObject json) {
        JanusMessage result = new JanusMessage();
        try {
            JSONObject feed = json.getJSONObject("feed");
            result.feed = feed.getString("feed");
            result.medium = feed.getString("medium");
            result.type = json.getString("event");
            result.json = json;
        } catch (JSONException error) {
        }
        return result;
    }

    public static JanusMessage parseResponseMessage(JSONObject json) {
        JanusMessage result = new JanusMessage();
        // Set before parsing so that a message without "response" still carries its raw JSON.
        result.json = json;

        try {
            String type = json.getString("response");
            JSONObject payload = null;
            JSONObject transactionBase = null;
            try {
                payload = json.getJSONObject("payload");
            } catch (JSONException error) {
            }
            try {
                transactionBase = json.getJSONObject("originating_call");
            } catch (JSONException error) {
            }
            // An error keeps the whole raw message as json, while any other response replaces it
            // with "payload". That payload is null when the key is absent.
            if (type.equals("error")) {
                result.type = "error";
                result.error = new UnknownError();
            }
            else {
                result.type = type;
                result.json = payload;
            }
            if (transactionBase != null) {
                // A missing "request" throws here and is swallowed, so the type is already set but
                // the transaction stays null.
                result.transaction = transactionBase.getString("request");
            }
        } catch (JSONException error) {
        }
        return result;
    }
}
