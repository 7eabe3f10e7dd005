package tv.tok.conference.janus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.TextureView;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.MediaStream;

import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A call's media signalling: TOKWebRTC against a gateway played by the test over the
 * toktv-janus-protocol WebSocket, with the org.webrtc stand-in under it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TOKWebRTCTest {
    private static final String ANSWER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=recvonly\r\na=rtpmap:111 opus/48000/2\r\n";
    private static final String OFFER = ANSWER.replace("a=recvonly", "a=sendonly\r\na=msid:bob bob0");

    private final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private AsyncHttpServer server;
    private AsyncServerSocket serverSocket;
    private volatile WebSocket gateway;
    private TOKWebRTC rtc;

    @Before
    public void connect() throws Exception {
        server = new AsyncHttpServer();
        server.websocket("/", "toktv-janus-protocol", new AsyncHttpServer.WebSocketRequestCallback() {
            @Override
            public void onConnected(WebSocket webSocket, AsyncHttpServerRequest request) {
                gateway = webSocket;
                webSocket.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        try {
                            JSONObject message = new JSONObject(s);
                            received.add(message);
                            if ("logout".equals(message.optString("request"))) {
                                reply(message, "{}");
                            }
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                });
                webSocket.send("{\"response\":\"login\",\"id\":\"fast_auth\",\"payload\":{}}");
            }
        });
        serverSocket = server.listen(AsyncServer.getDefault(), 0);

        rtc = new TOKWebRTC();
        rtc.setContext(RuntimeEnvironment.getApplication());
        rtc.setDisplayName("alice");
        rtc.setUrl("ws://127.0.0.1:" + serverSocket.getLocalPort() + "/");
        rtc.setRoomId("");
        rtc.setIceServers(Collections.singletonList("stun:127.0.0.1:3478,,"));
        rtc.setListener(new RecordingListener());
        rtc.start();
    }

    @After
    public void close() {
        rtc.stop();
        server.stop();
        serverSocket.stop();
    }

    @Test
    public void publishesItsAudioOnceTheGatewayLogsItIn() throws Exception {
        JSONObject publish = next("publish");
        JSONObject payload = publish.getJSONObject("payload");
        assertEquals("audio", payload.getString("medium"));
        assertEquals("offer", payload.getJSONObject("jsep").getString("type"));
        assertTrue(payload.getJSONObject("jsep").getString("sdp").contains("m=audio"));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        reply(publish, "{\"jsep\":{\"type\":\"answer\",\"sdp\":" + JSONObject.quote(ANSWER) + "}}");
        assertEquals("audio published", event());
        JSONObject trickle = next("trickle").getJSONObject("payload");
        assertEquals("audio", trickle.getString("medium"));
        assertTrue(trickle.getJSONObject("candidate").getString("candidate").contains("127.0.0.1"));
        assertEquals("true", next("trickle").getJSONObject("payload").getJSONObject("candidate").getString("completed"));
    }

    @Test
    public void subscribesANewFeedAndAnswersItsOffer() throws Exception {
        next("publish");
        gateway.send("{\"event\":\"feed\",\"payload\":{\"event\":\"new\",\"feed\":{\"feed\":\"bob\",\"medium\":\"audio\"}}}");
        JSONObject subscribe = next("subscribe");
        assertEquals("bob", subscribe.getJSONObject("payload").getString("feed"));

        reply(subscribe, "{\"jsep\":{\"type\":\"offer\",\"sdp\":" + JSONObject.quote(OFFER) + "}}");
        assertEquals("audio stream added from bob", event());
        JSONObject start = next("start").getJSONObject("payload");
        assertEquals("bob", start.getString("feed"));
        assertEquals("answer", start.getJSONObject("jsep").getString("type"));
        assertTrue(start.getJSONObject("jsep").getString("sdp").contains("a=recvonly"));
    }

    @Test
    public void pingsTheGatewayFiveSecondsIntoTheCall() throws Exception {
        long connected = System.currentTimeMillis();
        JSONObject ping = next("ping");
        assertTrue(ping.getLong("age") - connected >= 4900);
    }

    @Test
    public void aWiredHeadsetTakesTheCallFromTheSpeakerUntilTheCallEnds() throws Exception {
        next("publish");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isSpeakerphoneOn());

        rtc.stop();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** The next message the client sent with the given request name; others in between are skipped. */
    private JSONObject next(String request) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            JSONObject message = received.poll(20, TimeUnit.MILLISECONDS);
            if (message != null && request.equals(message.optString("request"))) {
                return message;
            }
        }
        throw new AssertionError("no " + request + " request");
    }

    private String event() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no listener event");
    }

    private void reply(JSONObject request, String payload) throws Exception {
        gateway.send("{\"response\":\"" + request.getString("request") + "\",\"id\":\"" + request.getString("id") + "\",\"payload\":" + payload + "}");
    }

    private class RecordingListener implements TOKWebRTC.TOKWebRTCListener {
        @Override
        public void onAudioStreamAdded(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer) {
            if (!peer.isLocal()) {
                events.add("audio stream added from " + peer.getFeedId());
            }
        }

        @Override
        public void onLocalAudioPublished(TOKWebRTC instance) {
            events.add("audio published");
        }

        @Override
        public void onAudioStreamRemoved(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer) {
        }

        @Override
        public void onVideoStreamAdded(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer) {
        }

        @Override
        public void onRemoteVideoRemoved(TOKWebRTC instance, TextureView renderer, TOKJanusPeer peer) {
        }

        @Override
        public void onRemoteVideoAdded(TOKWebRTC instance, TextureView renderer, TOKJanusPeer peer) {
        }

        @Override
        public void onStateChanged(TOKWebRTC instance, TOKWebRTC.TOKWebRTCState state) {
        }

        @Override
        public void onLocalAudioUnpublished(TOKWebRTC instance) {
        }

        @Override
        public void onVideoStarted(TOKWebRTC instance, String by) {
        }

        @Override
        public void onVideoStreamRemoved(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer) {
        }
    }
}
