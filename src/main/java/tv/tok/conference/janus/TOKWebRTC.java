/*
 * Runs the WebRTC side of a conference. start() sets up a shared EGL context, a wake lock, audio
 * routing and proximity handling, creates a MediaSession that owns the local audio and video
 * peers, and opens a JanusSocket. Socket callbacks are parsed into JanusMessage values and
 * dispatched by handleJanusMessage: a "login" sets the state to Connected and starts a timer, and
 * each "new" publisher is queued in pendingPeers. The timer drains that queue one peer per tick,
 * publishing own peers or subscribing to remote ones. MediaSession callbacks then send offers,
 * answers and ICE candidates through the socket, and only while Connected. stop() tears everything
 * down.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.TextureView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.EglBase10;
import org.webrtc.EglBase14;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;

import tv.tok.TokTvConfig;
import tv.tok.conference.janus.proximity.ProximitySensorManager;
import tv.tok.session.Session;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;

public class TOKWebRTC implements MediaSession.MediaSessionListener, JanusSocket.Listener {
    private static final String TAG = TokTvConfig.logTagPrefix + ".TOKWebRTC";
    /**
     * Renderer creation, renderer release and closing departed peers are all posted here, so they
     * run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it is shared by every instance. start() sets it and stop() releases and clears
     * it, and the renderer code re-reads it and skips work when it is null.
     */
    private static EglBase eglBase = null;
    public static EglBase getEglBase() {
        return eglBase;
    }

    public interface TOKWebRTCListener {
        void onAudioStreamAdded(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer);
        void onAudioStreamRemoved(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer);
        void onVideoStreamAdded(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer);
        void onRemoteVideoRemoved(TOKWebRTC instance, TextureView renderer, TOKJanusPeer peer);
        void onRemoteVideoAdded(TOKWebRTC instance, TextureView renderer, TOKJanusPeer peer);
        void onStateChanged(TOKWebRTC instance, TOKWebRTCState state);
        void onLocalAudioPublished(TOKWebRTC instance);
        void onLocalAudioUnpublished(TOKWebRTC instance);
        void onVideoStarted(TOKWebRTC instance, String by);
        void onVideoStreamRemoved(TOKWebRTC instance, MediaStream stream, TOKJanusPeer peer);
    }

    /**
     * Caps how many peers of the video feed kind MediaSession may hold. A remote video peer queued
     * while the cap is reached is dropped from the queue and not retried.
     */
    private static final int MAIN_SLOT_LIMIT = 8;
    private String url;
    private JanusSocket janusSession;
    private TOKWebRTCListener listener;
    private ScheduledExecutorService executor;
    private Timer peerTimer;
    private PowerManager.WakeLock wakeLock;
    private String displayName;
    private String roomId;
    private String apiSecret;
    private boolean autoPublish;
    private boolean closed;
    private TOKWebRTCState state;
    /**
     * Maps each video stream to the renderer built for it, so onStreamRemoved can release that
     * renderer. It is only touched on the main thread.
     */
    private HashMap<MediaStream, JanusVideoRenderer> remoteRenderers;
    /**
     * Guarded by its own monitor. The socket handlers and the enqueue methods add to it, and
     * processPendingPeers on the timer thread takes from the head.
     */
    private final List<TOKJanusPeer> pendingPeers = new ArrayList<>();
    private MediaSession peerManager;
    private ArrayList<PeerConnection.IceServer> iceServers;
    /**
     * Copied into the MediaSession only when start() creates it. It is also checked directly
     * whenever the own video peer is enqueued, published or trickled.
     */
    public boolean multiStreamEnabled = true;
    public boolean videoAllowed = true;
    /**
     * Used as the audio peer's media kind when the MediaSession is created, and read again each
     * time the audio offer is published.
     */
    private String publishMode = "audio"; // or "mix"
    private String videoFeedType = "video";

    /**
     * When true, start() uses a proximity wake lock and starts the sensor. onResume clears it and
     * onPause sets it back.
     */
    private boolean keepAwake = true;

    private Context context;
    private AppRTCAudioManager audioManager;
    private ProximitySensorManager proximityManager;

    public enum TOKWebRTCState {
        TOKWebRTCStateInitializing,
        TOKWebRTCStateConnecting,
        TOKWebRTCStateReconnecting,
        TOKWebRTCStateConnected,
        TOKWebRTCStateDisconnecting,
        TOKWebRTCStateDisconnected,
        TOKWebRTCStateErrorConnecting,
        TOKWebRTCStateErrorDisconnecting,
    }

    /**
     * The single-thread executor is handed to MediaSession and also runs stop() after socket
     * failures. The state stays Initializing until start() is called.
     */
    public TOKWebRTC() {
        executor = Executors.newSingleThreadScheduledExecutor();
        url = "wss://webrtc.conference.example:9031";
        roomId = "";
        apiSecret = "";
        autoPublish = true;
        state = TOKWebRTCState.TOKWebRTCStateInitializing;
        remoteRenderers = new HashMap<>();
        audioManager = null;
        proximityManager = null;
        context = null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setListener(TOKWebRTCListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    // Each entry is "url,username,password"; missing fields become empty strings
    private ArrayList<PeerConnection.IceServer> parseIceServers(List<String> iceServers) {
        ArrayList<PeerConnection.IceServer> ret = new ArrayList<>();
        for (String line : iceServers) {
            // For example, "turn:h:3478,u,p" gives url "turn:h:3478", username "u" and password
            // "p". Trailing empty fields are dropped by split, so "turn:h:3478,," keeps empty
            // credentials. An empty line still yields one empty field and is added with an empty
            // url.
            String[] fields = line.split(",");
            String username = "";
            String password = "";
            if (fields.length > 0) {
                String url = fields[0];
                if (fields.length > 1) {
                    username = fields[1];
                }
                if (fields.length > 2) {
                    password = fields[2];
                }
                ret.add(new PeerConnection.IceServer(url, username, password));
            }
        }
        return ret;
    }

    /**
     * Only read when start() first creates the MediaSession, so it must be set before that.
     */
    public void setIceServers(List<String> iceServers) {
        this.iceServers = parseIceServers(iceServers);
    }

    public void useMixMode() {
        publishMode = "mix";
    }

    public void useAudioMode() {
        publishMode = "audio";
    }

    /**
     * Needs setContext first, because both the power service and the audio managers use the
     * context. The EGL context must exist before any video stream arrives, since onStreamAdded
     * renders with it. Calling start() again reuses the existing MediaSession but opens a new
     * socket.
     */
    public void start() {
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);

        closed = false;

        final int[] configAttributes = EglBase.CONFIG_PLAIN;
        EglBase eglBase14 = null;
        RuntimeException originException = null;
        try {
            // EGL 1.4 is preferred and EGL 1.0 is the fallback. If both fail, eglBase is null and
            // video streams get no renderer.
            if (EglBase14.isEGL14Supported()) {
                eglBase14 = new EglBase14(null, configAttributes);
            }
        } catch (RuntimeException e) {
            originException = e;
        }
        if (eglBase14 == null) {
            try {
                eglBase14 = new EglBase10(null, configAttributes);
            } catch (RuntimeException e) {
                originException = e;
            }
        }
        if (eglBase14 == null) {
            TokTvConfig.logDebug(TAG, "Will fail to render a VideoTrack!", originException);
        }
        eglBase = eglBase14;

        // On the emulator product, IPv4 is forced for Java networking.
        if ("google_sdk".equals(Build.PRODUCT)) {
            System.setProperty("java.net.preferIPv6Addresses", "false");
            System.setProperty("java.net.preferIPv4Stack", "true");
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
        if (keepAwake && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Turn the screen off while the proximity sensor reports something near.
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
        } else {
            // Only keep the CPU running.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
        }
        // Held until stop(), or swapped for another lock by onPause and onResume.
        wakeLock.acquire();

        audioManager = AppRTCAudioManager.create(context, new Runnable() {
            @Override
            public void run() {
                onAudioDevicesChanged();
            }
        });
        // Each proximity change re-routes audio through switchAudioDevice.
        proximityManager = ProximitySensorManager.create(context, new Runnable() {
            @Override
            public void run() {
                switchAudioDevice();
            }
        });

        audioManager.start();
        // The proximity manager can be null, so the sensor is started only when one was created.
        if (keepAwake && proximityManager != null) {
            proximityManager.start();
        }

        TokTvConfig.logDebug(TAG, "TOKJANUS: Websocket BEFORE CONNECT");
        // Only validates the URL; an invalid one is just logged.
        try {
            new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        setState(TOKWebRTCState.TOKWebRTCStateConnecting);

        // Created once and kept across stop and start. Mode, display name and ICE servers set
        // later do not reach it.
        if (peerManager == null) {
            peerManager = new MediaSession(context, executor, this, iceServers);
            peerManager.videoEnabled = multiStreamEnabled;
            peerManager.getAudioPeer().setMediaKind(publishMode);
            peerManager.getAudioPeer().setFeedId(displayName);
            peerManager.getVideoPeer().setMediaKind(videoFeedType);
            peerManager.getVideoPeer().setFeedId(displayName);
        }
        janusSession = new JanusSocket(this, url, roomId);
        janusSession.connect();
    }

    private void onAudioDevicesChanged() {
        // Nothing to do
    }

    /**
     * Swaps only between speaker phone and earpiece. Any other selected device, such as a headset,
     * is left as is. It does nothing before start() or after stop().
     */
    private void switchAudioDevice() {
        if (audioManager == null || proximityManager == null) {
            return;
        }

        if (proximityManager.isNear()) {
            // Something is near: move audio from the speaker phone to the earpiece.
            AppRTCAudioManager.AudioDevice device = audioManager.getSelectedAudioDevice();
            if (AppRTCAudioManager.AudioDevice.SPEAKER_PHONE.equals(device)) {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            } else {
                // Nothing to do, leave the device alone
            }
        } else {
            // Nothing near: move audio from the earpiece to the speaker phone.
            AppRTCAudioManager.AudioDevice device = audioManager.getSelectedAudioDevice();
            if (AppRTCAudioManager.AudioDevice.EARPIECE.equals(device)) {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                // Nothing to do, leave the device alone
            }
        }
    }

    /**
     * Guarded by closed, so repeated calls from socket failure and close callbacks tear down only
     * once. The listener is told Disconnecting, and then Disconnected twice.
     */
    public void stop() {
        if (closed) {
            return;
        }
        closed = true;
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        setState(TOKWebRTCState.TOKWebRTCStateDisconnecting);

        if (peerManager != null) {
            peerManager.closeAll();
        }

        cancelPeerTimer();
        janusSession.setListener(null);
        janusSession.logout(new JanusSocket.ResponseCallback() {
            @Override
            public void onResponse(JanusMessage response) {
                // The socket is disconnected only once the logout reply arrives.
                janusSession.disconnect();
            }
        });
        setState(TOKWebRTCState.TOKWebRTCStateDisconnected);

        // Releasing the static context affects every instance. Renderer code posted afterwards
        // sees null and returns.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        if (proximityManager != null) {
            proximityManager.stop();
            proximityManager = null;
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        setState(TOKWebRTCState.TOKWebRTCStateDisconnected);

    }

    private void publishPeer(final TOKJanusPeer peer) {
        peerManager.publishOrSubscribePeer(peer);
    }

    public void setMicMuted(boolean muted) {
        setLocalAudioEnabled(!muted);
    }

    /**
     * Toggles only the first audio track of the local stream. It is a no-op when no local audio
     * stream exists, but it needs start() to have created the MediaSession.
     */
    private void setLocalAudioEnabled(boolean enabled) {
        if (peerManager.hasLocalAudioStream()) {
            AudioTrack audioTrack = peerManager.getLocalAudioStream().audioTracks.getFirst();
            if (audioTrack != null) {
                audioTrack.setEnabled(enabled);
            }
        }
    }

    public boolean isAudioPublished() {
        // Published means the MediaSession holds a peer under the audio peer's key.
        return peerManager.getPeer(peerManager.getAudioPeer().getKey()) !=null;
    }

    public boolean isVideoPublished() {
        return multiStreamEnabled && peerManager.getPeer(peerManager.getVideoPeer().getKey()) != null;
    }

    private void cancelPeerTimer() {
        if (peerTimer != null) {
            peerTimer.cancel();
            peerTimer = null;
        }
    }

    /**
     * Runs processPendingPeers every 10 ms after a 10 ms delay, on a non-daemon thread. Each tick
     * handles at most one peer, so five queued peers drain in about 50 ms. The timer keeps ticking
     * on an empty queue until it is cancelled.
     */
    private void startPeerTimer() {
        cancelPeerTimer();
        peerTimer = new Timer("peers", false);
        peerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                processPendingPeers();
            }
        }, 10, 10);
    }

    /**
     * Does nothing if audio is already published. Otherwise it queues the own audio peer and
     * restarts the timer.
     */
    private void enqueueAudioPeer() {
        if (!isAudioPublished()) {
            if (peerTimer != null) {
                peerTimer.cancel();
                peerTimer = null;
            }
            synchronized (pendingPeers) {
                pendingPeers.add(peerManager.getAudioPeer());
            }
            startPeerTimer();
        }
    }

    public void enqueueVideoPeer() {
        if (multiStreamEnabled && !isVideoPublished()) {
            if (peerTimer != null) {
                peerTimer.cancel();
                peerTimer = null;
            }
            synchronized (pendingPeers) {
                pendingPeers.add(peerManager.getVideoPeer());
            }
            startPeerTimer();
        }
    }


    /**
     * Closes the own video peer and clears both of its stored SDPs. This only happens when
     * multi-stream is on and video is published.
     */
    public void unsubscribeVideo() {
        if (multiStreamEnabled && isVideoPublished()) {
            peerManager.closePeer(peerManager.getVideoPeer());
            peerManager.getVideoPeer().setPublishJsep((JSONObject)null);
            peerManager.getVideoPeer().setJsep((JSONObject)null);
        }
    }

    /**
     * Only acts after onResume has cleared keepAwake. It restarts the proximity sensor and, on
     * Lollipop and later, swaps back to the proximity-screen-off wake lock.
     */
    public void onPause() {
        if (!keepAwake) {
            keepAwake = true;
            if (proximityManager != null) {
                proximityManager.start();
            }
            if (wakeLock != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wakeLock.release();
                PowerManager powerManager = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
                wakeLock.acquire();
            }
        }
    }

    /**
     * Stops proximity handling, moves audio from earpiece to speaker, and on Lollipop and later
     * swaps to a partial wake lock. audioManager and proximityManager are set and cleared
     * together, so audioManager is non-null here.
     */
    public void onResume() {
        if (keepAwake) {
            keepAwake = false;
        }
        if (proximityManager != null) {
            proximityManager.stop();
            AppRTCAudioManager.AudioDevice device = audioManager.getSelectedAudioDevice();
            if (AppRTCAudioManager.AudioDevice.EARPIECE.equals(device)) {
                audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            } else {
                // Nothing to do, leave the device alone
            }
        }
        if (wakeLock != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wakeLock.release();
            PowerManager powerManager = (PowerManager) context.getSystemService(android.content.Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "conference_webrtc");
            wakeLock.acquire();
        }
    }

    /**
     * The listener is called on the caller's thread, on every call, even when the state is
     * unchanged.
     */
    private void setState(TOKWebRTCState newState) {
        state = newState;
        if (listener != null) {
            listener.onStateChanged(TOKWebRTC.this, state);
        }
    }

    /**
     * For the own audio peer, the listener hears onLocalAudioUnpublished. For a remote peer, the
     * stop request carries its feed id, and a mix peer also reports audio removed. The own peers,
     * audio and video, are stopped with a null feed id. In every case the peer is then removed
     * from the MediaSession.
     */
    private void removePeer(final TOKJanusPeer peer) {
        String feedId = null;
        if (peer != null) {
            String peerFeedId = peer.getFeedId();
            String mediaKind = peer.getMediaKind();
            if (peer.matches(this.peerManager.getAudioPeer())) {
                if (listener != null) {
                    listener.onLocalAudioUnpublished(TOKWebRTC.this);
                }
            } else if (!peer.matches(this.peerManager.getVideoPeer())) {
                // Only remote peers are stopped by feed id
                if (peer.isMix() && listener != null) {
                    listener.onAudioStreamRemoved(TOKWebRTC.this, null, peer);
                }
                feedId = peerFeedId;
            }
            janusSession.stop(feedId, mediaKind, new JanusSocket.ResponseCallback() {
                @Override
                public void onResponse(JanusMessage response) {
                }
            });
            peerManager.removePeer(peer);
        }
    }

    /**
     * Broadcasts are silently dropped unless the state is Connected.
     */
    private void sendMessage(final HashMap<String, Object> body) {
        if (state == TOKWebRTCState.TOKWebRTCStateConnected) {
            janusSession.broadcast(body);
        }
    }

    /**
     * Holds the queue lock for the whole step. The head is removed before any check, so
     * non-publishers and video peers over the cap are discarded. Own peers go straight to
     * negotiation. A remote peer that is not video is always subscribed. With 8 video-kind peers
     * held, a 9th remote video peer is dropped. A mix peer is not subscribed; the listener just
     * gets a null stream.
     */
    private void processPendingPeers() {
        synchronized (pendingPeers) {
            if (pendingPeers.size() > 0) {
                final TOKJanusPeer peer = pendingPeers.get(0);
                pendingPeers.remove(0);
                if (peer == null || !peer.isPublisher()) {
                    return;
                }
                if (peer.matches(peerManager.getAudioPeer()) || peer.matches(peerManager.getVideoPeer())) {
                    publishPeer(peer);
                    if (peer.matches(peerManager.getAudioPeer())) {
                        TokTvConfig.logDebug(TAG, "checkEnqueuedPeers: AFTER PUBLISHING AUDIO");
                    }
                } else if (!peer.isMediaKind(videoFeedType) || peerManager.countPeersWith(videoFeedType) < MAIN_SLOT_LIMIT) {
                    if (!peer.isMix()) {
                        janusSession.subscribe(peer.getFeedId(), peer.getMediaKind(), new JanusSocket.ResponseCallback() {
                            @Override
                            public void onResponse(JanusMessage response) {
                                // The subscribe reply carries the server's SDP in "jsep". It is
                                // stored on the peer before MediaSession negotiates it.
                                if (response.getType().equals("subscribe")) {
                                    try {
                                        peer.setJsep(response.getJson().getJSONObject("jsep"));
                                        publishPeer(peer);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onAudioStreamAdded(TOKWebRTC.this, null, peer);
                        }
                    }
                }
            }
        }
    }

    // JanusSocket Delegate

    @Override
    public void onDisconnecting() {
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public void onConnectionFailed() {
        TokTvConfig.logDebug(TAG, "TOKJANUS: WEBSOCKET ERROR");
        // Connection failures and closes both run stop() on the executor thread, not on the
        // socket's thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    @Override
    public void onConnected() {
        TokTvConfig.logDebug(TAG, "TOKJANUS: WEBSOCKET CONNECTED");
        // The status reply goes through the same dispatcher as every other message.
        janusSession.requestStatus(new JanusSocket.ResponseCallback() {
            @Override
            public void onResponse(JanusMessage response) {
                handleJanusMessage(response);
            }
        });
    }

    @Override
    public void onClosed() {
        TokTvConfig.logDebug(TAG, "TOKJANUS: WEBSOCKET COMPLETED");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    @Override
    public void onFastAuth(JSONObject rawMessage) {
        JanusMessage result = JanusMessage.parseResponseMessage(rawMessage);
        // Tagged as a login transaction, so an error reply here sets the state to ErrorConnecting.
        result.setTransaction("login");
        handleJanusMessage(result);
    }

    @Override
    public void onWebrtc(JSONObject rawMessage) {
        // Status messages get type "webrtc", which handleJanusMessage ignores.
        JanusMessage result = JanusMessage.parseStatusMessage(rawMessage);
        handleJanusMessage(result);
    }

    @Override
    public void onFeed(JSONObject rawMessage) {
        JanusMessage result = JanusMessage.parseEventMessage(rawMessage);
        handleJanusMessage(result);
    }

    @Override
    public void onBroadcast(JSONObject message) {
        TokTvConfig.logDebug(TAG, "Broadcast received: " + message);
        // Only "videostarted" is handled. A missing "by" gives an empty name, and the listener is
        // told only when "source" resolves to the current session user.
        String action = StringUtils.nullToEmpty(StringUtils.trim(message.optString("action")));
        if ("videostarted".equals(action)) {
            // Only notify when the started video is the current user's
            User source = findUser(StringUtils.nullToEmpty(StringUtils.trim(message.optString("source"))));
            String fromName = StringUtils.nullToEmpty(StringUtils.trim(message.optString("by")));
            if (listener != null && source != null && source.equals(Session.getCurrentUser())) {
                listener.onVideoStarted(TOKWebRTC.this, fromName);
            }
        }
    }

    /**
     * Tries the value as a full JID and, on InvalidJidException, as a local part. It returns null
     * for blank input or when both lookups fail.
     */
    private User findUser(String avatarJid) {
        User result = null;
        if (!StringUtils.isBlank(avatarJid)) {
            try {
                result = UserManager.getUserByJid(TokTvConfig.appContext, avatarJid);
            } catch (InvalidJidException e) {
                // Try again using local part
                try {
                    result = UserManager.getUserByLocalPart(TokTvConfig.appContext, avatarJid);
                } catch (Exception e1) {
                    // Swallow
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on the message type, and on the transaction for errors. The login branch restarts
     * the timer even after enqueueAudioPeer has started it. A "new" peer is queued with the timer
     * cancelled, which is restarted only when Connected. Otherwise the queue waits for login to
     * start it.
     */
    private void handleJanusMessage(final JanusMessage message) {
        String messageType = message.getType();
        String transaction = message.getTransaction();

        if (messageType.equals("login")) { // connect & login
            setState(TOKWebRTCState.TOKWebRTCStateConnected);
            if (autoPublish) {
                enqueueAudioPeer();
            }
            cancelPeerTimer();
            startPeerTimer();
        }
        else if (messageType.equals("logout")) { // disconnect
        }
        else if (messageType.equals("error")) { // error
            if (transaction.equals("login")) {
                setState(TOKWebRTCState.TOKWebRTCStateErrorConnecting);
                cancelPeerTimer();
                peerManager.stop();
            }
            else if (transaction.equals("logout")) {
                setState(TOKWebRTCState.TOKWebRTCStateErrorDisconnecting);
                cancelPeerTimer();
                peerManager.stop();
            }
        }
        else if (messageType.equals("new")) { // received new publisher
            TOKJanusPeer peer = new TOKJanusPeer(message);
            // Video publishers are skipped entirely when videoAllowed is false.
            if (videoAllowed || peer.type != TOKJanusPeer.TOKPeerType.video) {
                cancelPeerTimer();
                synchronized (pendingPeers) {
                    pendingPeers.add(peer);
                }
                if (state == TOKWebRTCState.TOKWebRTCStateConnected) {
                    startPeerTimer();
                }
            }

        }
        else if (messageType.equals("webrtc")) {

        }
        else if (messageType.equals("subscribe")) {
            final TOKJanusPeer peer = new TOKJanusPeer(message);
            // Only a peer already held by the MediaSession under the same key receives the reply's
            // SDP.
            final TOKJanusPeer onFly = peerManager.getPeer(peer.getKey());
            if (onFly != null) {
                try {
                    onFly.setJsep(message.getJson().getJSONObject("jsep"));
                    publishPeer(onFly);
                } catch (JSONException e) {
                }
            }
        }
        else if (messageType.equals("gone")) {
            // Publisher went away
            final TOKJanusPeer peer = new TOKJanusPeer(message);
            // Mix peers go through removePeer, which sends a stop request and removes them from
            // the MediaSession. Other peers are closed on the main thread, and only if the
            // MediaSession holds them.
            if (peer.isMix()) {
                removePeer(peer);
            } else {
                final TOKJanusPeer existing = peerManager.getPeer(peer.getKey());
                if (existing != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            peerManager.closePeer(existing);
                        }
                    });
                }
            }
        }
    }

    // Peer Manager Delegate

    @Override
    public void onOfferCreated(final SessionDescription sdp, final TOKJanusPeer peer) {
        if (state == TOKWebRTCState.TOKWebRTCStateConnected) {
            final HashMap<String, Object> body = new HashMap<>();
            body.put("sdp", sdp.description);
            if (sdp.type == SessionDescription.Type.ANSWER) {
                body.put("type", "answer");
            }
            else {
                body.put("type", "offer");
            }

            if (peer.matches(peerManager.getAudioPeer())) {
                janusSession.publish(publishMode, body, new JanusSocket.ResponseCallback() {
                    @Override
                    public void onResponse(JanusMessage response) {
                        if (response != null) {
                            if (response.getType().equals("publish")) {
                                try {
                                    peerManager.getAudioPeer().setJsep(new JSONObject(body));
                                    peerManager.getAudioPeer().setPublishJsep(response.getJson().getJSONObject("jsep"));
                                    SessionDescription publishSdp = new SessionDescription(SessionDescription.Type.ANSWER, peerManager.getAudioPeer().getPublishSdp());
                                    peer.setRemoteDescription(publishSdp);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                });
            }
            // Video is published under the video feed kind, while audio above uses publishMode.
            if (multiStreamEnabled && peer.matches(peerManager.getVideoPeer())) {
                janusSession.publish(videoFeedType, body, new JanusSocket.ResponseCallback() {
                    @Override
                    public void onResponse(JanusMessage response) {
                        if (response != null) {
                            if (response.getType().equals("publish")) {
                                try {
                                    peerManager.getVideoPeer().setJsep(new JSONObject(body));
                                    peerManager.getVideoPeer().setPublishJsep(response.getJson().getJSONObject("jsep"));
                                    SessionDescription publishSdp = new SessionDescription(SessionDescription.Type.ANSWER, peerManager.getVideoPeer().getPublishSdp());
                                    peer.setRemoteDescription(publishSdp);
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Answers for subscriptions are sent as a start for the remote feed id and media kind. A peer
     * without a feed id sends nothing.
     */
    @Override
    public void onAnswerCreated(final SessionDescription sdp, final TOKJanusPeer peer) {
        if (state == TOKWebRTCState.TOKWebRTCStateConnected) {
            String feedId = peer.getFeedId();
            String mediaKind = peer.getMediaKind();

            if (feedId != null) {
                HashMap<String, Object> body = new HashMap<>();
                body.put("sdp", sdp.description);
                if (sdp.type == SessionDescription.Type.ANSWER) {
                    body.put("type", "answer");
                }
                else {
                    body.put("type", "offer");
                }

                janusSession.start(feedId, mediaKind, body, new JanusSocket.ResponseCallback() {
                    @Override
                    public void onResponse(JanusMessage response) {
                    }
                });
            }
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate, TOKJanusPeer peer) {
        if (state == TOKWebRTCState.TOKWebRTCStateConnected) {
            String feedId = peer.getFeedId();
            String mediaKind = peer.getMediaKind();
            // Own published peers trickle without a feed id
            if (peer.matches(peerManager.getAudioPeer())) {
                mediaKind = peerManager.getAudioPeer().getMediaKind();
                feedId = null;
            }
            if (multiStreamEnabled && peer.matches(peerManager.getVideoPeer())) {
                mediaKind = peerManager.getVideoPeer().getMediaKind();
                feedId = null;
            }
            // When the peer has no media kind, the candidate's sdpMid is used. If that is also
            // null, nothing is sent.
            if (mediaKind == null) {
                mediaKind = candidate.sdpMid;
            }
            HashMap<String, Object> body = new HashMap<>();
            // A null candidate marks the end of gathering with "completed".
            if (candidate == null) {
                body.put("completed", "true");
            }
            else {
                body.put("sdpMLineIndex", candidate.sdpMLineIndex);
                body.put("sdpMid", mediaKind);
                body.put("candidate", candidate.sdp);
            }
            if (mediaKind != null)
            janusSession.trickle(feedId, mediaKind, body, new JanusSocket.ResponseCallback() {
                @Override
                public void onResponse(JanusMessage response) {
                }
            });
        }
    }

    @Override
    public void onIceGatheringStateChanged(PeerConnection.IceGatheringState state, TOKJanusPeer peer) {
    }

    /**
     * Ignored unless Connected. Video streams are announced at once, but their renderer is built
     * on the main thread using the shared EGL context. The first frame reports the renderer to the
     * listener and, for remote peers, broadcasts "videostarted" with the peer's feed id as source
     * and this user's display name as "by". Audio streams are only reported to the listener.
     */
    @Override
    public void onStreamAdded(final MediaStream stream, final TOKJanusPeer peer) {
        if (state == TOKWebRTCState.TOKWebRTCStateConnected) {
            boolean isVideo = peer.isVideo();
            if (isVideo) {
                listener.onVideoStreamAdded(TOKWebRTC.this, stream, peer);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final EglBase currentEglBase = eglBase;
                        if (currentEglBase == null) {
                            return;
                        }

                        JanusVideoRenderer videoRenderer = new JanusVideoRenderer(context, peer.getFeedId(), new JanusVideoRenderer.RendererListener() {
                            @Override
                            public void onFirstFrame(JanusVideoRenderer renderer) {
                                listener.onRemoteVideoAdded(TOKWebRTC.this, renderer, peer);
                                // Tell the other participants who started this remote video
                                if (!peer.isLocal()) {
                                    final HashMap<String, Object> body = new HashMap<>();
                                    body.put("action", "videostarted");
                                    body.put("source", peer.getFeedId());

                                    body.put("by", displayName);
                                    sendMessage(body);
                                }
                            }

                            @Override
                            public void onResolutionChanged(JanusVideoRenderer roomRenderer, int videoWidth, int videoHeight, int rotation) {
                            }
                        });
                        videoRenderer.init(currentEglBase.getEglBaseContext(), videoRenderer);
                        videoRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

                        VideoRenderer renderer = new VideoRenderer(videoRenderer);
                        videoRenderer.setVideoRenderer(renderer);

                        // Only the first video track of the stream is rendered.
                        VideoTrack track = stream.videoTracks.get(0);
                        track.setEnabled(true);

                        track.addRenderer(renderer);

                        videoRenderer.setVideoTrack(track);
                        // Local video is mirrored.
                        if (peer.isLocal()) {
                            videoRenderer.setMirror(true);
                        }
                        remoteRenderers.put(stream, videoRenderer);
                    }
                });
            }

            else {
                listener.onAudioStreamAdded(TOKWebRTC.this, stream, peer);
            }
        }
    }

    @Override
    public void onStreamRemoved(final MediaStream stream, final TOKJanusPeer peer) {
        // Unlike stream addition, removal is not gated on the Connected state. The listener is
        // told about a removed renderer even when none was built, in which case it gets null.
        boolean isVideo = peer.isVideo();
        if (isVideo) {
            listener.onVideoStreamRemoved(TOKWebRTC.this, stream, peer);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    JanusVideoRenderer videoRenderer = remoteRenderers.get(stream);
                    listener.onRemoteVideoRemoved(TOKWebRTC.this, videoRenderer, peer);
                    if (videoRenderer != null) {
                        videoRenderer.updateSurfaceSize();
                        videoRenderer.release();
                        remoteRenderers.remove(stream);
                    }
                }
            });
        } else {
            listener.onAudioStreamRemoved(TOKWebRTC.this, stream, peer);
        }
    }

    @Override
    public void onIceConnectionStateChanged(PeerConnection.IceConnectionState iceState, TOKJanusPeer peer) {
        // CONNECTED reports local audio as published, and only for the own audio peer.
        if (state == TOKWebRTCState.TOKWebRTCStateConnected) {
            switch (iceState) {
                case CONNECTED: {
                    if (peer.matches(peerManager.getAudioPeer())) {
                        listener.onLocalAudioPublished(TOKWebRTC.this);
                    }

                }
                break;
                case FAILED: {
                    // On FAILED, a peer with index 3 or less restarts ICE if it is restartable and
                    // is otherwise left alone. Any higher index is closed, so index 5 is closed.
                    boolean onePerType = peer.getIndex() <= 3;
                    boolean restartIce = peer.isRestartable() && onePerType;
                    boolean recreate = !onePerType;
                    if (restartIce) {
                        peerManager.restartIce(peer);
                    } else if (recreate) {
                        peerManager.closePeer(peer);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSignalingStateChanged(PeerConnection.SignalingState signalingState, TOKJanusPeer peer) {
        // Every peer whose signaling reaches CLOSED goes through removePeer.
        switch (signalingState) {
            case CLOSED:
                removePeer(peer);
                break;
            default:
                break;
        }
    }

}
