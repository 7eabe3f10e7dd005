/*
 * One-shot background thread that sends collected statistics to a server. startUpload starts the
 * thread only when the running flag is false. run waits 60 seconds and checks that the server URL
 * accepts a connection. It then builds a JSON payload of StatsCollector's info object plus an
 * array of count and event objects, and posts it as one form field with a Basic authorization
 * header. The response body is discarded, failures are only logged, and running is set to null on
 * every path after the delay.
 */
package com.elrario.sdk.log;

import android.util.Base64;

import com.elrario.sdk.util.SdkUtils;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadThread extends Thread {

    /**
     * Guards against a second start, which Thread rejects with IllegalThreadStateException.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    public final AtomicBoolean getRunning() {
        return running;
    }

    public UploadThread() {
        super(decode(-encodedStrings[5], encodedStrings[32], 35));
    }

    /**
     * The first byte comes from valueKey, and each next byte subtracts the following entry less
     * two. The result is interned.
     */
    private static String decode(int lengthKey, int indexKey, int valueKey) {
        byte[] data = encodedStrings; int length = 32 - lengthKey;
        byte[] out = new byte[length]; int pos = 0;
        int value = 104 - valueKey; int index = 114 - indexKey;
        while(true)
        {
            index++;
            out[pos] = ((byte)value); pos++;
            if(pos == length)
                break;
            value -= (((int)data[index]) - 2);
        }
        return new String(out, 0).intern();
    }
    private static final byte[] encodedStrings = {};
    /**
     * Repeat calls become no-ops once the flag is set, because calling start twice on the same
     * Thread would throw.
     */
    public final void startUpload() {
        if (!running.get()) {
            running.set(true);
            this.start();
        }
    }

    @Override
    public final void run() {
        // The delay runs on this worker thread, so the caller of startUpload is not blocked.
        SdkUtils.sleepSeconds(60);
        // Without a reachable server the thread ends before reading or posting any statistics.
        if (!canReachServer()) {
            running = null;
            return;
        }

        try {
            HashMap<String, Integer> eventsMap = StatsCollector.INSTANCE.getCounts();
            JSONObject configObject = StatsCollector.INSTANCE.getInfo();
            JSONObject payloadObject = new JSONObject();
            payloadObject.put(decode(encodedStrings[41] - 1, encodedStrings[4], encodedStrings[84]), configObject);
            JSONArray eventsArray = new JSONArray();
            // Each map entry becomes one object holding its count and event name. The array order
            // follows HashMap iteration, which is unspecified.
            for (String event : eventsMap.keySet()) {
                Integer count = eventsMap.get(event);
                JSONObject eventObject = new JSONObject();
                eventObject.put(decode(encodedStrings[41], encodedStrings[41] << 1, encodedStrings[4]), count);
                eventObject.put(decode(encodedStrings[41], encodedStrings[41] << 2, encodedStrings[15]), event);
                eventsArray.put(eventObject);
            }
            payloadObject.put(decode(encodedStrings[41], encodedStrings[41] << 2, encodedStrings[15]), eventsArray);
            String eventPayload = payloadObject.toString();

            // The credential string is Base64-encoded without line breaks and then appended to a
            // prefix to form the header value, as HTTP Basic authentication expects.
            String base64Password = Base64.encodeToString(decode(encodedStrings[21], encodedStrings[119], encodedStrings[18]).getBytes(), Base64.NO_WRAP);
            String authHeader = new StringBuilder(decode(encodedStrings[41] - 1, encodedStrings[89], encodedStrings[89] | 0x26)).append(base64Password).toString();
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 15000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            DefaultHttpClient httpClient = new DefaultHttpClient(params);
            HttpPost httpPost = new HttpPost(decode(encodedStrings[89], -encodedStrings[34], encodedStrings[89]));
            httpPost.addHeader(decode(encodedStrings[32], encodedStrings[19], 39), authHeader);
            Logger2.info(decode(-encodedStrings[5], encodedStrings[32], 35), httpPost.getURI().toString());

            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            // The whole JSON document travels as the value of one URL-encoded form field rather
            // than as a JSON request body.
            NameValuePair event = new BasicNameValuePair(decode(encodedStrings[104] - 1, 111, encodedStrings[84]), eventPayload);
            requestParams.add(event);
            HttpEntity param = new UrlEncodedFormEntity(requestParams);
            httpPost.setEntity(param);

            try {
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                // Consuming the entity releases the connection. The status code is not checked, so
                // any reply that arrives ends the upload without a warning.
                responseEntity.consumeContent();
            } catch (Exception e) {
                Logger2.warn(decode(-encodedStrings[5], encodedStrings[32], 35), decode(encodedStrings[113], encodedStrings[113] | 0x60, 34));
            }
            running = null;
        } catch (Exception e) {
            Logger2.logException(decode(-encodedStrings[5], encodedStrings[32], 35), e);
            running = null;
        }
    }

    /**
     * Opens a connection to the same URL with a 15-second connect timeout and returns false on any
     * exception, including a malformed URL or a timeout. The connection is only established, never
     * read.
     */
    private static boolean canReachServer() {
        try {
            URL url = new URL(decode(encodedStrings[89], -encodedStrings[34], encodedStrings[89]));
            URLConnection connection;
            connection = url.openConnection();
            connection.setConnectTimeout(15000);
            connection.connect();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
