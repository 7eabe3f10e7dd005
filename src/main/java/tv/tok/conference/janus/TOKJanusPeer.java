/*
 * Wraps one WebRTC PeerConnection for a Janus conference and keeps its feed id, media kind, role,
 * index and the JSEP received from Janus. It is both the connection's Observer and its
 * SdpObserver: most callbacks are logged and passed to one PeerListener, with this peer as the
 * first argument. A peer is built either for local media, from a type and a local flag, or from a
 * JanusMessage, from its feed, medium and jsep. The owner sets the connection, executor and
 * observer before use. close, createAnswer and setRemoteDescription post their work to the
 * executor, while createOffer and the NoExecutor setters call the connection on the caller's
 * thread.
 */
package tv.tok.conference.janus;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import tv.tok.TokTvConfig;

/**
 * The callbacks call observer without a null check, so a listener must be set before the
 * connection reports anything.
 */
public class TOKJanusPeer implements PeerConnection.Observer, SdpObserver {


    private static final String TAG = TokTvConfig.logTagPrefix + ".TOKJanusPeer";

    /**
     * Stays null until setExecutor, so close, createAnswer and setRemoteDescription throw
     * NullPointerException if they are called before it is set.
     */
    private ScheduledExecutorService executor = null;

    private PeerListener observer;

    enum TOKPeerRole { publisher, subscriber }

    enum TOKPeerType { audio, video }

    public TOKPeerType type;

    /**
     * Joined with mediaKind in getKey to identify the peer, so a null value shows up as the text
     * "null" in that key.
     */
    private String feedId;

    private String mediaKind;

    /**
     * Offer received from Janus, read by getOfferDescription; publishJsep is filled only for
     * messages of type "publish" and feeds getPublishSdp.
     */
    private JSONObject jsep = null;
    private JSONObject publishJsep = null;

    private boolean local = false;

    /**
     * Defaults to publisher, so a peer built from a message counts as a publisher until setRole
     * changes it.
     */
    private TOKPeerRole role = TOKPeerRole.publisher;

    private int index = 0;

    void setExecutor(ScheduledExecutorService executor){this.executor = executor;}

    void setObserver(PeerListener observer){this.observer = observer;}

    TOKJanusPeer(TOKPeerType inType, boolean isLocal) {
        type = inType;
        local = isLocal;
    }

    /**
     * The message must carry a medium, because equals is called on it directly; "video" gives a
     * video type and any other value gives audio.
     */
    TOKJanusPeer(JanusMessage message) {
        feedId = message.getFeed();
        mediaKind = message.getMedium();
        type = TOKPeerType.audio;

        if (mediaKind.equals("video")) {
            type = TOKPeerType.video;
        }
        // A message without "jsep" throws here and the exception is swallowed, so jsep and
        // publishJsep both stay null, hasJsep returns false and getOfferDescription returns null.
        try {
            JSONObject json = message.getJson();
            jsep = json.getJSONObject("jsep");

            if (message.getType().equals("publish")) {
                publishJsep = message.getJson().getJSONObject("jsep");
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Matching is by key, not identity: two separate peers for feed "7" with kind "audio" both
     * give "7-audio" and match.
     */
    boolean matches(TOKJanusPeer peer){
        return peer != null && peer.getKey().equals(this.getKey());
    }

    boolean isPublisher(){
        return role == TOKPeerRole.publisher;
    }

    boolean isSubscriber(){
        return role == TOKPeerRole.subscriber;
    }

    public void setRole(TOKPeerRole role){
        this.role = role;
    }

    /** Only own published peers can renegotiate ICE, since they make the offer. */
    boolean isRestartable(){return isPublisher() && hasConnection();}

    int getIndex(){return index;}

    void setIndex(int index){this.index = index;}

    private MediaStream stream = null;

    public MediaStream getStream(){
        return stream;
    }

    public void setStream(MediaStream stream){
        this.stream = stream;
    }

    boolean hasFeedId(){
        return feedId != null;
    }


    void setFeedId(String feedId){
        this.feedId = feedId;
    }

    public String getFeedId() {return feedId;}

    boolean hasMediaKind(){
        return mediaKind != null;
    }

    boolean isMix() {return this.hasMediaKind() && this.mediaKind.equals("mix");}

    boolean isMediaKind(String mediaKind){return this.hasMediaKind() && mediaKind != null && this.mediaKind.equals(mediaKind);}

    public void setMediaKind(String mediaKind){
        this.mediaKind = mediaKind;
    }

    public String getMediaKind() {return mediaKind;}

    boolean hasJsep(){
        return jsep != null;
    }

    void setJsep(JSONObject jsep){
        this.jsep = jsep;
    }

    /**
     * Returns an empty string when no publish JSEP was stored, but throws JSONException if the
     * stored JSEP has no "sdp" field.
     */
    String getPublishSdp()  throws JSONException {
        return publishJsep != null ? publishJsep.getString("sdp") :"" ;
    }

    void setPublishJsep(JSONObject jsep){
        this.publishJsep = jsep;
    }

    boolean isVideo(){
        return this.type == TOKPeerType.video;
    }

    boolean isAudio(){
        return this.type == TOKPeerType.audio;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * For example, feed "42" with kind "video" gives "42-video", and a peer with neither set gives
     * "null-null".
     */
    public String getKey() {return this.feedId + "-" + this.mediaKind;}

    /**
     * The result is always typed OFFER, whatever the JSEP's own type field says; it is null when
     * there is no JSEP or it lacks "sdp".
     */
    SessionDescription getOfferDescription(){
        if(jsep != null) {
            try {
                return new SessionDescription(SessionDescription.Type.OFFER, jsep.get("sdp").toString());
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    private PeerConnection connection = null;

    void setConnection(PeerConnection connection){
        this.connection = connection;
    }

    boolean hasConnection(){
        return connection != null;
    }

    /**
     * Needs a connection already set; a null stream is ignored.
     */
    void addStream(final MediaStream stream){
        if(stream != null) {
            TokTvConfig.logDebug(TAG, "addStream: " + stream);
            connection.addStream(stream);
        }
    }

    /**
     * Reads the live connection directly, so it is valid only between setConnection and the
     * executor task from close.
     */
    PeerConnection.SignalingState getSignalingState() {
        return connection.signalingState();
    }

    SessionDescription getLocalDescription() {
        return connection.getLocalDescription();
    }

    void removeStream(final MediaStream stream){
        if(stream != null) {
            TokTvConfig.logDebug(TAG, "removeStream: " + stream);
            connection.removeStream(stream);
        }
    }

    /**
     * The log line reads the connection immediately, but disposal runs later on the executor, so
     * hasConnection stays true until that task has cleared connection and stream.
     */
    void close() {
        TokTvConfig.logDebug(TAG, "CLOSE with IceGatheringState: " + connection.iceGatheringState());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                connection.dispose();
                connection = null;
                stream = null;
            }
        });
    }

    /**
     * Runs on the caller's thread, unlike createAnswer, and does nothing without a connection; the
     * offer comes back through onCreateSuccess to the listener.
     */
    void createOffer(final MediaConstraints constraints){
        if (connection != null) {
            TokTvConfig.logDebug(TAG, "createOffer: " + constraints);
            connection.createOffer(this, constraints);
        }
    }

    void createAnswer(final MediaConstraints constraints) {
        // Kept because inside the anonymous Runnable "this" is the Runnable, and the connection
        // needs this peer as its SdpObserver.
        final TOKJanusPeer peer = this;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                TokTvConfig.logDebug(TAG, "createAnswer: " + String.valueOf(constraints));
                connection.createAnswer(peer, constraints);
            }
        });
    }

    /**
     * Rewrites the remote SDP on the caller's thread and applies it on the executor; if close has
     * cleared the connection by then, the description is dropped without any callback.
     */
    public void setRemoteDescription(SessionDescription remoteSdp) {
        final String sdpRemoteDescription = remoteSdp.description;
        TokTvConfig.logDebug(TAG, "setRemoteDescription: " + sdpRemoteDescription);
        String audioCodec = "opus";
        // The opus entry gets bitrate 32 and preference over other audio codecs; the boolean
        // arguments mark the audio calls false and the video calls true.
        String sdp = SessionDescriptionFactory.setCodecBitrate(audioCodec, false, sdpRemoteDescription, 32);
        sdp = SessionDescriptionFactory.preferCodec(sdp, audioCodec, true);

        String videoCodec = "VP8";
        // H264 is chosen only when the device reports H264 hardware encoding, otherwise VP8; the
        // chosen codec then gets bitrate 192 and is preferred.
        if (MediaCodecVideoEncoder.isH264HwSupported()) {
            videoCodec = "H264";
        }

        sdp = SessionDescriptionFactory.setCodecBitrate(videoCodec, true, sdp, 192);
        sdp = SessionDescriptionFactory.preferCodec(sdp, videoCodec, false);
        TokTvConfig.logDebug(TAG, "setRemoteDescription after change: " + sdp);

        // Keeps the original type, so an offer or an answer passes through as the same type with
        // only its SDP text changed.
        final SessionDescription modified = new SessionDescription(remoteSdp.type, sdp);

        final TOKJanusPeer peer = this;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(connection != null) {
                    connection.setRemoteDescription(peer, modified);
                }
            }
        });
    }

    /**
     * Applies the description unchanged, with no codec rewrite and no connection check, on the
     * caller's thread.
     */
    void setRemoteDescriptionNoExecutor(SessionDescription remoteSdp) {
        TokTvConfig.logDebug(TAG, "setRemoteDescriptionNoExecutor: " + remoteSdp);
        connection.setRemoteDescription(this, remoteSdp);
    }

    void setLocalDescriptionNoExecutor(SessionDescription localSdp) {
        if(connection != null) {
            TokTvConfig.logDebug(TAG, "setLocalDescriptionNoExecutor: " + localSdp);
            connection.setLocalDescription(this, localSdp);
        }
    }

    //=========================================
    // PeerConnection.Observer implementation
    //=========================================
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        TokTvConfig.logDebug(TAG, "SignalingState: " + signalingState);
        observer.onSignalingChange2(this, signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        TokTvConfig.logDebug(TAG, "IceConnectionState: " + iceConnectionState);
        observer.onIceConnectionChange2(this, iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        TokTvConfig.logDebug(TAG, "onIceConnectionReceivingChange: " + b);
        observer.onIceConnectionReceivingChange2(this, b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        TokTvConfig.logDebug(TAG, "IceGatheringState: " + iceGatheringState);
        observer.onIceGatheringChange2(this, iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        TokTvConfig.logDebug(TAG, "onIceCandidate: " + iceCandidate);
        observer.onIceCandidate2(this, iceCandidate);
    }

    /**
     * Removed candidates are only logged and never reach the listener.
     */
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        TokTvConfig.logDebug(TAG, "onIceCandidatesRemoved: " + iceCandidates);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        TokTvConfig.logDebug(TAG, "onAddStream: " + mediaStream);
        observer.onAddStream2(this, mediaStream);
    }


    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        TokTvConfig.logDebug(TAG, "onRemoveStream: " + mediaStream);
        observer.onRemoveStream2(this, mediaStream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        TokTvConfig.logDebug(TAG, "onDataChannel: " + dataChannel);
        observer.onDataChannel2(this, dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        TokTvConfig.logDebug(TAG, "onRenegotiationNeeded");
        observer.onRenegotiationNeeded2(this);
    }

    /**
     * Only logged; remote media reaches the listener through onAddStream instead.
     */
    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        TokTvConfig.logDebug(TAG, "onAddTrack" + rtpReceiver + " " + mediaStreams);
    }

    //======================================
    // SdpObserver implementation
    //======================================
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        TokTvConfig.logDebug(TAG, "SdpObserver onCreateSuccess" + sessionDescription);
        observer.onCreateSuccess2(this, sessionDescription);
    }

    @Override
    public void onSetSuccess() {
        TokTvConfig.logDebug(TAG, "SdpObserver onSetSuccess");
        observer.onSetSuccess2(this);
    }

    @Override
    public void onCreateFailure(String s) {
        TokTvConfig.logDebug(TAG, "SdpObserver onCreateFailure: " + s);
        observer.onCreateFailure2(this, s);
    }

    @Override
    public void onSetFailure(String s) {
        TokTvConfig.logDebug(TAG, "SdpObserver onSetFailure: " + s);
        observer.onSetFailure2(this, s);
    }


    /**
     * One method per forwarded callback, each receiving the peer it came from, so one listener can
     * serve several peers at once.
     */
    interface PeerListener {

        void onSignalingChange2(TOKJanusPeer peer, PeerConnection.SignalingState signalingState);

        void onIceConnectionChange2(TOKJanusPeer peer, PeerConnection.IceConnectionState iceConnectionState);

        void onIceConnectionReceivingChange2(TOKJanusPeer peer, boolean b);

        void onIceGatheringChange2(TOKJanusPeer peer, PeerConnection.IceGatheringState iceGatheringState);

        void onIceCandidate2(TOKJanusPeer peer, IceCandidate iceCandidate);

        void onAddStream2(TOKJanusPeer peer, MediaStream mediaStream);

        void onRemoveStream2(TOKJanusPeer peer, MediaStream mediaStream);

        void onDataChannel2(TOKJanusPeer peer, DataChannel dataChannel);

        void onRenegotiationNeeded2(TOKJanusPeer peer);

        // SdpObserver callbacks
        void onCreateSuccess2(TOKJanusPeer peer, SessionDescription sessionDescription);

        void onSetSuccess2(TOKJanusPeer peer);

        void onCreateFailure2(TOKJanusPeer peer, String s);

        void onSetFailure2(TOKJanusPeer peer, String s);
    }
}
