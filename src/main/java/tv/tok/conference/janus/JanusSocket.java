/*
 * Keeps one websocket to a conference signalling server open. Outgoing requests become JSON
 * messages tagged with a random id, and each incoming message goes either to the Listener as an
 * event or to the ResponseCallback stored under the matching id. connect opens the socket
 * asynchronously; once it is open, a timer sends an application-level ping every five seconds.
 * Pongs and unanswered pings adjust a miss counter, and the socket is closed once that counter
 * passes three. Request methods do nothing until connect has set the socket. The ping bookkeeping
 * is shared between the timer thread and the socket callback thread under this object's lock.
 */
package tv.tok.conference.janus;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tv.tok.TokTvConfig;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

/**
 * The websocket protocol.
 *
 * Takes care of interacting with the web-socket and gives callbacks when events happen.
 *
 */
public class JanusSocket {
    private static final String TAG = TokTvConfig.logTagPrefix + ".TOKWebsocket";

    /**
     * Callback interface.
     */
    public interface Listener {
        /**
         * Listener methods are invoked from the asynchronous connect and socket callbacks, not
         * from the thread that called connect.
         */
        void onConnected();
        void onConnectionFailed();
        void onClosed();
        void onDisconnecting();
        /**
         * onFeed and onBroadcast get the message's payload object, or null when the message has
         * none.
         */
        void onFeed(JSONObject message);
        void onWebrtc(JSONObject message);
        void onBroadcast(JSONObject message);
        void onDestroyed();
        void onFastAuth(JSONObject message);
    }

    /**
     * For responses to requests.
     */
    public interface ResponseCallback {
        /**
         * Called at most once per request, with the reply parsed by JanusMessage and the original
         * request attached under originating_call.
         */
        void onResponse(JanusMessage message);
    }

    /**
     * Every sent request, keyed by its generated id, so the reply can carry the original call; an
     * entry is removed when a reply with that id arrives.
     */
    private final HashMap<String, Object> requests = new HashMap<>();
    /**
     * Callbacks keyed by the same request id; there is no entry for requests sent without one.
     */
    private final HashMap<String, Object> callbacks = new HashMap<>();
    private final boolean active;
    private WebSocket socket;
    private Timer pingTimer;
    private Listener listener;
    private String url = "wss://webrtc.conference.example:9031";
    private String token = "";
    /**
     * Counts consecutive ping intervals that went unanswered or were answered more than a second
     * late; sendPing closes the connection once it exceeds 3.
     */
    private int missedPings = 0;
    /**
     * Outstanding pings keyed by id, each a map holding the send time in milliseconds under age;
     * guarded by this object's lock because the timer thread adds entries and the socket thread
     * removes them.
     */
    private final HashMap<String, Object> pendingPings = new HashMap<>();


    public JanusSocket(Listener listener, String url, String token) {
        this.listener = listener;
        this.url = url;
        this.token = token;
        this.active = true;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public void connect() {
            String url = this.url;
            // A non-empty token is passed to the server as the token query parameter.
            if (token.length() > 0) {
                url += "?token="+token;
            }
            // Opens the socket asynchronously with a fixed subprotocol name; everything below runs
            // later in the completion callback, and on failure no timer is started and the socket
            // field is left unchanged.
            AsyncHttpClient.getDefaultInstance().websocket(url, "toktv-janus-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    if (ex != null) {
                        ex.printStackTrace();
                        if (listener != null) {
                            listener.onConnectionFailed();
                        }
                        return;
                    }

                    // The socket field and every handler are set before onConnected, so the
                    // listener can send requests from inside that callback.
                    socket = webSocket;
                    missedPings = 0;
                    // Non-daemon timer with its own thread: the first ping goes out after 5 s and
                    // then every 5 s, which is why the ping state is locked.
                    pingTimer = new Timer ("pingers", false);
                    pingTimer.scheduleAtFixedRate (new TimerTask() {
                        @Override
                        public void run() {
                            sendPing();
                        }
                    }, 5000, 5000);
                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                        public void onStringAvailable(String s) {
                            onMessage(s);
                        }
                    });
                    // The close handler only notifies the listener; the ping timer keeps running
                    // until disconnect, and sendPing skips sending while the socket is not open.
                    webSocket.setClosedCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception e) {
                            Log.d(TAG, "onCompleted received");
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    });
                    // Protocol-level ping and pong frames are only logged; liveness is tracked by
                    // the JSON ping request instead.
                    webSocket.setPingCallback(new WebSocket.PingCallback() {
                        @Override
                        public void onPingReceived(String s) {
                            Log.d(TAG, "PING received "+s);
                        }
                    });
                    webSocket.setPongCallback(new WebSocket.PongCallback() {
                        @Override
                        public void onPongReceived(String s) {
                            Log.d(TAG, "PONG received "+s);
                        }
                    });
                    if (listener != null) {
                        listener.onConnected();
                    }
                }
            });
    }


    /**
     * Stops pinging first so the timer cannot send on a closing socket, then tells the listener
     * before asking the socket to close. Before connect both fields are null and the call does
     * nothing.
     */
    public void disconnect() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        if (socket != null) {
            if (listener != null) {
                listener.onDisconnecting();
            }
            socket.close();
        }
    }


    /**
     * Runs on the socket callback thread for a response named ping. A pong within 1000 ms of its
     * ping's send time resets the miss count, and a later one adds a miss; either way all pending
     * pings are cleared, so older unanswered pings stop counting at the next tick. Example: ping
     * sent at t=10000, pong handled at t=11500, 1500 > 1000, so missedPings rises by one. A pong
     * without an id is ignored.
     */
    private synchronized void handlePong(JSONObject messageObject) {
        try {
            String id = messageObject.getString("id");
            Map ping = (Map)pendingPings.get(id);
            pendingPings.remove(id);
            // pong for a ping that was already cleared
            if (ping == null) {
                return;
            }
            long age = (long)ping.get("age");
            long now = System.currentTimeMillis();
            if (now - age > 1000) {
                missedPings += 1;
            } else {
                missedPings = 0;
            }
            pendingPings.clear();
        } catch (JSONException err) {
        }
    }


    /**
     * Called by the timer every 5 s. A ping still pending from the previous tick adds a miss, and
     * none pending resets the count. Example with no pongs at all: ticks 1 to 5 give counts 0, 1,
     * 2, 3, 4, and tick 6 sees 4 > 3 and disconnects, about 30 s after connecting.
     */
    private void sendPing() {
        if (socket != null && socket.isOpen()) {
            if (missedPings > 3) {
                // disconnect cancels this very timer from inside its own task; the current run
                // returns and no further runs happen.
                disconnect();
                return;
            }
            String message;
            synchronized (this) {
                if (pendingPings.size() > 0) {
                    missedPings += 1;
                } else {
                    missedPings = 0;
                }
                HashMap<String, Object> ping = new HashMap<>();
                ping.put("request", "ping");
                String requestId = UUID.randomUUID().toString();
                ping.put("id", requestId);
                ping.put("age", System.currentTimeMillis());
                pendingPings.put(requestId, ping);
                message = new JSONObject(ping).toString();
            }
            // Sent outside the lock: send waits for the socket thread, which may be waiting in
            // handlePong for this lock.
            socket.send(message);
        }
    }

    /**
     * Parses each text frame and routes it by its top-level keys: an event key takes precedence
     * and goes to the listener, otherwise a response key is matched to its request. Frames with
     * neither key, unknown event names, and invalid JSON (caught below and printed) are dropped.
     */
    private void onMessage(String message) {
        try {
            JSONObject messageObject = new JSONObject(message);
            String event = null;
            String response = null;
            // Missing keys become null rather than errors, so one message can be tested for either
            // shape.
            try { event = messageObject.getString("event"); } catch (JSONException err) { }
            try { response = messageObject.getString("response"); } catch (JSONException err) { }

            if (event != null) {
                JSONObject payload = null;
                try { payload = messageObject.getJSONObject("payload"); } catch (JSONException err) { }
                switch (event) {
                    case "feed":
                        if (listener != null) {
                            listener.onFeed(payload);
                        }
                        break;
                    case "webrtc":
                        // A webrtc event whose payload lacks a string event field is dropped
                        // without notice.
                        String webrtcEvent = null;
                        if (payload != null) {
                            try { webrtcEvent = payload.getString("event"); } catch (JSONException err) { }
                        }
                        if (webrtcEvent != null) {
                            if (listener != null) {
                                listener.onWebrtc(payload);
                            }
                        }
                        break;
                    case "broadcast":
                        if (listener != null) {
                            listener.onBroadcast(payload);
                        }
                        break;
                    case "destroyed":
                        if (listener != null) {
                            listener.onDestroyed();
                        }
                        break;
                }
            } else if (response != null) {
                if (response.equals("ping")) {
                    handlePong(messageObject);
                } else {
                    // A non-ping response without an id throws here, and the whole message is
                    // dropped by the outer catch.
                    String requestId = messageObject.getString("id");
                    // fast_auth is a fixed id that send never generates, so that reply goes to the
                    // listener rather than to a callback.
                    if (requestId.equals("fast_auth")) {
                        if (listener != null) {
                            listener.onFastAuth(messageObject);
                        }
                    } else {
                        // Both entries are removed before the callback runs, so a repeated
                        // response with the same id finds nothing and reaches no callback.
                        Map originatingCall = (Map)requests.get(requestId);
                        requests.remove(requestId);
                        ResponseCallback callback = (ResponseCallback)callbacks.get(requestId);
                        callbacks.remove(requestId);
                        if (originatingCall != null) {
                            // The original request, including its generated id, is attached to the
                            // reply under originating_call before parsing, so the callback can see
                            // what was asked.
                            messageObject.put("originating_call", new JSONObject(originatingCall));
                        }
                        if (callback != null) {
                            JanusMessage responseMessage = JanusMessage.parseResponseMessage(messageObject);
                            callback.onResponse(responseMessage);
                        }
                    }
                }
            }
        } catch (JSONException err) {
            err.printStackTrace();
        }
    }

    public void requestStatus(final ResponseCallback callback) {
        if (socket != null) {
        }
    }


    /**
     * Like the other request methods, this does nothing until connect has set the socket, in which
     * case the callback is never called.
     */
    public void logout(final ResponseCallback callback) {
        if (socket != null) {
            HashMap<String, Object> callMessage = new HashMap<>();
            callMessage.put("request", "logout");
            send(callMessage, callback);
        }
    }

    /**
     * Sends {request: publish, payload: {medium: feed, jsep}}; the reply arrives through callback.
     */
    public void publish(String feed, HashMap<String, Object> jsep, ResponseCallback callback) {
        if (socket != null) {
            HashMap<String, Object> signal = new HashMap<>();
            signal.put("medium", feed);
            signal.put("jsep", jsep);
            HashMap<String, Object> message = new HashMap<>();
            message.put("request", "publish");
            message.put("payload", signal);
            send(message, callback);
        }
    }


    public void subscribe(String publisher, String feed, ResponseCallback callback) {
        if (socket != null) {
            HashMap<String, Object> signal = new HashMap<>();
            signal.put("medium", feed);
            signal.put("feed", publisher);
            HashMap<String, Object> message = new HashMap<>();
            message.put("request", "subscribe");
            message.put("payload", signal);
            send(message, callback);
        }
    }


    public void stop(String publisher, String feed, ResponseCallback callback) {
        if (socket != null) {
            HashMap<String, Object> signal = new HashMap<>();
            signal.put("medium", feed);
            // publisher is optional here: when it is null no feed key is sent, as in start and
            // trickle.
            if (publisher != null) {
                signal.put("feed", publisher);
            }
            HashMap<String, Object> message = new HashMap<>();
            message.put("request", "stop");
            message.put("payload", signal);
            send(message, callback);
        }
    }


    public void start(String publisher, String feed, HashMap<String, Object> jsep, ResponseCallback callback) {
        if (socket != null) {
            HashMap<String, Object> signal = new HashMap<>();
            signal.put("medium", feed);
            signal.put("jsep", jsep);
            if (publisher != null) {
                signal.put("feed", publisher);
            }
            HashMap<String, Object> message = new HashMap<>();
            message.put("request", "start");
            message.put("payload", signal);
            send(message, callback);
        }
    }


    /**
     * Carries one candidate map for the given feed, plus the publisher when one is given.
     */
    public void trickle(String publisher, String feed, HashMap<String, Object> candidate, ResponseCallback callback) {
        if (socket != null) {
            HashMap<String, Object> signal = new HashMap<>();
            signal.put("medium", feed);
            signal.put("candidate", candidate);
            if (publisher != null) {
                signal.put("feed", publisher);
            }
            HashMap<String, Object> message = new HashMap<>();
            message.put("request", "trickle");
            message.put("payload", signal);
            send(message, callback);
        }
    }


    /**
     * Sent without a callback, so any reply is dropped once its request entry is removed.
     */
    public void broadcast(HashMap<String, Object> publish) {
        if (socket != null) {
            HashMap<String, Object> message = new HashMap<>();
            message.put("request", "broadcast");
            message.put("payload", publish);
            send(message, null);
        }
    }


    /**
     * Writes a fresh random id into the caller's map itself, so reusing one map for two requests
     * overwrites the first id. The map is recorded in requests before the send, so it is in place
     * when the reply is matched.
     */
    private void send(HashMap<String, Object> input, ResponseCallback callback) {
        String requestId = UUID.randomUUID().toString();
        input.put("id", requestId);
        requests.put(requestId, input);
        if (callback != null) {
            callbacks.put(requestId, callback);
        }
        if (socket != null) {
            socket.send(new JSONObject(input).toString());
        }
    }

}
