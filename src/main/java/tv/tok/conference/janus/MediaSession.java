/*
 * Runs the WebRTC side of a Janus conference. It builds a peer connection factory, creates local
 * camera and microphone streams, opens publisher or subscriber connections for TOKJanusPeer
 * objects and relays their connection events to a MediaSessionListener. Nearly all WebRTC work is
 * queued on the shared ScheduledExecutorService, starting with factory creation in the
 * constructor, so tasks queued later rely on the factory having been built by then. Peers enter
 * the peers map when their connection is created and leave through removePeer. Once closeAll has
 * run and the map is empty, the factory is disposed. The offer and answer exchange is driven by
 * the peer callbacks, above all onSetSuccess2.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledExecutorService;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Capturer;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Capturer;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraCapturer;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import tv.tok.TokTvConfig;

/**
 * Registers itself as the observer of each peer passed to publishOrSubscribePeer, so the callbacks
 * ending in 2 arrive per peer.
 */
public class MediaSession implements TOKJanusPeer.PeerListener {
    private static final String TAG = TokTvConfig.logTagPrefix + ".TOKMediaSession";

    public interface MediaSessionListener {
        void onIceCandidate(final IceCandidate candidate, final TOKJanusPeer peer);

        void onStreamAdded(final MediaStream stream, final TOKJanusPeer peer);

        void onIceConnectionStateChanged(final PeerConnection.IceConnectionState state, final TOKJanusPeer peer);

        void onIceGatheringStateChanged(final PeerConnection.IceGatheringState state, final TOKJanusPeer peer);

        void onSignalingStateChanged(final PeerConnection.SignalingState state, final TOKJanusPeer peer);

        void onOfferCreated(final SessionDescription offer, final TOKJanusPeer peer);

        void onStreamRemoved(final MediaStream stream, final TOKJanusPeer peer);

        void onAnswerCreated(final SessionDescription answer, final TOKJanusPeer peer);

    }

    private Context context = null;
    private MediaSessionListener listener = null;
    /**
     * Passed unchanged to every createPeerConnection call, for publishers and subscribers alike.
     */
    private ArrayList<PeerConnection.IceServer> iceServers = null;
    private PeerConnectionFactory.Options peerConnectionOptions;

    private AudioSource audioSource = null;
    private VideoSource videoSource = null;
    private AudioTrack localAudioTrack = null;
    private VideoTrack localVideoTrack = null;
    private MediaStream localAudioStream = null;
    private MediaStream localVideoStream = null;
    private CameraEnumerator cameraEnumerator = null;
    private CameraCapturer cameraCapturer = null;
    private boolean started = false;
    /**
     * Set by closeAll and never cleared in this class; removePeer disposes the factory only while
     * it is true.
     */
    private boolean closing = false;// If TOKMediaSession is closing now.
    /**
     * Selects the Camera2 enumerator and capturer on API level 21 and later, and Camera1 below
     * that; the constructor recomputes the same value.
     */
    private boolean useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Passed only to the Camera1 capturer.
     */
    private boolean captureToTexture = true;
    private ScheduledExecutorService executor = null;
    /**
     * Keyed by TOKJanusPeer.getKey() and filled on the executor when a connection is created, so a
     * peer is absent until its create task has run.
     */
    private HashMap<String, TOKJanusPeer> peers = new HashMap<String, TOKJanusPeer>();
    private PeerConnectionFactory peerConnectionFactory = null;
    /**
     * The session's own local peers, reported as the owners of locally built streams in
     * onStreamAdded.
     */
    private TOKJanusPeer audioPeer = new TOKJanusPeer(TOKJanusPeer.TOKPeerType.audio, true);
    private TOKJanusPeer videoPeer = new TOKJanusPeer(TOKJanusPeer.TOKPeerType.video, true);
    /**
     * When false, setupLocalVideo and stopLocalVideo do nothing, so no camera is opened even for a
     * local video publisher.
     */
    public boolean videoEnabled = true;

    public MediaSession(Context context, ScheduledExecutorService executor, MediaSessionListener listener, ArrayList<PeerConnection.IceServer> iceServers) {
        this.context = context;
        this.listener = listener;
        this.iceServers = iceServers;
        this.executor = executor;
        useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // The enumerator is created at once, but it is only queried later inside setupLocalVideo's
        // executor task.
        cameraEnumerator = (useCamera2) ? new Camera2Enumerator(this.context) : new Camera1Enumerator();

        // Create peer connection factory.

        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                TokTvConfig.logDebug(TAG, "creating peer connection factory.");
                boolean initializeAudio = true;
                boolean initializeVideo = true;
                Boolean videoCodecHwAcceleration = true;

                // Enables the field trial for automatic resizing in the MediaCodec video encoder;
                // it is set before the Android globals and the factory are initialised.
                PeerConnectionFactory.initializeFieldTrials("WebRTC-MediaCodecVideoEncoder-AutomaticResize/Enabled/");

                // If initializeAndroidGlobals returns false, peerConnectionFactory stays null.
                if (PeerConnectionFactory.initializeAndroidGlobals(context, initializeAudio, initializeVideo, videoCodecHwAcceleration)) {
                    peerConnectionFactory = new PeerConnectionFactory(peerConnectionOptions);

                    // Hands the factory the shared EGL context, the same context being passed for
                    // both encoder and decoder.
                    peerConnectionFactory.setVideoHwAccelerationOptions(TOKWebRTC.getEglBase().getEglBaseContext(), TOKWebRTC.getEglBase().getEglBaseContext());
                }
            }
        });

        started = false;
    }

    public TOKJanusPeer getAudioPeer() {
        return audioPeer;
    }

    public TOKJanusPeer getVideoPeer() {
        return videoPeer;
    }

    public boolean hasLocalAudioStream() {
        return (localAudioStream != null);
    }

    public MediaStream getLocalAudioStream() {
        return localAudioStream;
    }

    /**
     * Linear scan of the map, counting peers whose isMediaKind accepts mediatype; returns zero
     * when the map is empty or nothing matches.
     */
    public int countPeersWith(String mediatype) {
        int count = 0;
        for (TOKJanusPeer peer : this.peers.values()) {
            if (peer.isMediaKind(mediatype)) count++;
        }
        return count;
    }

    public TOKJanusPeer getPeer(String key) {
        return peers.get(key);
    }

    /**
     * Only empties the map; it neither closes connections nor disposes the factory.
     */
    public void clearPeers() {
        this.peers.clear();
    }

    private void closeAllPeers() {
        TOKJanusPeer peer;
        // Iterates a copy of the values, so the peers map may change while each peer is closed
        // without disturbing the loop.
        ArrayList<TOKJanusPeer> arrayOfPeer = new ArrayList<TOKJanusPeer>(peers.values());
        for (Iterator<TOKJanusPeer> it = arrayOfPeer.iterator(); it.hasNext(); ) {
            peer = it.next();
            this.closePeer(peer);
        }
    }

    public void closePeer(TOKJanusPeer peer) {
        TokTvConfig.logDebug(TAG, "Closing connection with peer: " + peer.toString());
        final MediaStream stream = peer.getStream();
        if (stream != null) {
            // The listener hears of the stream removal before the connection is closed; peers with
            // no recorded stream skip this.
            this.listener.onStreamRemoved(stream, peer);
        }
        peer.close();

        // Only local peers own the session's capture resources, so closing a remote peer leaves
        // the camera and microphone running.
        if (peer.isLocal()) {
            if (peer.isAudio()) stopLocalAudio();
            if (peer.isVideo()) stopLocalVideo();
        }
    }

    public void stop() {
        closeAll();
    }

    public void closeAll() {
        // The flag is set before peers are closed, so a later removePeer that empties the map will
        // dispose the factory.
        this.closing = true;
        TokTvConfig.logDebug(TAG, "Closing ALL peerConnections");
        this.closeAllPeers();
    }

    private void stopLocalAudio() {
        // Because localAudioStream becomes null, the next local audio publish runs setupLocalAudio
        // again and builds a new source and track.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TokTvConfig.logDebug(TAG, "stopLocalAudio: Closing audio source.");
                localAudioStream = null;
                localAudioTrack = null;
                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }
            }
        });
    }

    private void stopLocalVideo() {
        if (this.videoEnabled) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    TokTvConfig.logDebug(TAG, "stopLocalVideo: Closing video source.");
                    localVideoStream = null;
                    localVideoTrack = null;
                    // Capture is stopped before the capturer is disposed, and the capturer before
                    // the video source built from it.
                    if (cameraCapturer != null) {
                        cameraCapturer.stopCapture();
                        cameraCapturer.dispose();
                        cameraCapturer = null;
                    }
                    if (videoSource != null) {
                        videoSource.dispose();
                        videoSource = null;
                    }
                }
            });
        }
    }

    /**
     * Accepts null, which skips the removal but still runs the empty-map check below.
     */
    public void removePeer(TOKJanusPeer peer) {
        if (peer != null) {
            this.peers.remove(peer.getKey());
        }
        if (this.peers.size() == 0 && this.closing) { // There is no more active connection.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    TokTvConfig.logDebug(TAG, "Closing peer connection factory.");
                    // Guarded because the factory may never have been created or may already have
                    // been disposed by an earlier call.
                    if (peerConnectionFactory != null) {
                        peerConnectionFactory.dispose();
                        peerConnectionFactory = null;
                    }
                }
            });
        }
    }

    public void publishOrSubscribePeer(TOKJanusPeer peer) {
        if (peer != null) {
            peer.setExecutor(this.executor);
            peer.setObserver(this);

            // A peer carrying a JSEP is treated as an incoming offer and subscribed to; any other
            // peer is published.
            if (peer.hasJsep()) {
                createSubscriber(peer);
            } else {
                TokTvConfig.logDebug(TAG, "publishOrSubscribePeer.");
                // For publishers.
                if (peer.isLocal() && peer.isVideo() && this.localVideoStream == null) {
                    TokTvConfig.logDebug(TAG, "publishOrSubscribePeer setupLocalVideo");
                    setupLocalVideo();
                }
                if (peer.isLocal() && peer.isAudio() && this.localAudioStream == null) {
                    TokTvConfig.logDebug(TAG, "publishOrSubscribePeer setupLocalAudio");
                    setupLocalAudio();
                }
                createPublisher(peer);
            }
        }
    }

    private void createPublisher(TOKJanusPeer peer) {
        final TOKJanusPeer mpeer = peer;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the shared factory, so this task must run after the constructor's factory
                // task.
                PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(iceServers, SessionDescriptionFactory.getPeerConstraints(), mpeer);
                mpeer.setConnection(peerConnection);
                mpeer.setRole(TOKJanusPeer.TOKPeerRole.publisher);
                // From here the peer is visible to getPeer, countPeersWith and closeAll.
                peers.put(mpeer.getKey(), mpeer);
                // The default asks to receive audio and video; an audio peer or a video peer then
                // replaces it with single-kind constraints.
                MediaConstraints cs = SessionDescriptionFactory.getOfferConstraints();
                if (mpeer.isAudio()) {
                    if (localAudioStream != null) {
                        mpeer.addStream(localAudioStream);
                        mpeer.setStream(localAudioStream);
                    }
                    cs = SessionDescriptionFactory.getAudioOnlyConstraints();
                } else if (mpeer.isVideo()) {
                    if (localVideoStream != null) {
                        mpeer.addStream(localVideoStream);
                        mpeer.setStream(localVideoStream);
                    }
                    cs = SessionDescriptionFactory.getVideoOnlyConstraints();
                    TokTvConfig.logDebug(TAG, "offerConstraintsOnlyVideo: " + cs);
                }
                // createOffer leads to onCreateSuccess2, which sets the local description, and
                // then to onSetSuccess2 in HAVE_LOCAL_OFFER, where the offer reaches the listener.
                mpeer.createOffer(cs);
            }
        });
    }

    // For subscribers.
    private void createSubscriber(TOKJanusPeer peer) {
        final TOKJanusPeer mpeer = peer;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(iceServers, SessionDescriptionFactory.getPeerConstraints(), mpeer);
                mpeer.setConnection(peerConnection);
                mpeer.setRole(TOKJanusPeer.TOKPeerRole.subscriber);
                peers.put(mpeer.getKey(), mpeer);
                // Applies the stored remote offer directly on this executor task; onSetSuccess2
                // then sees HAVE_REMOTE_OFFER and creates the answer.
                mpeer.setRemoteDescriptionNoExecutor(mpeer.getOfferDescription());
            }
        });
    }

    public void restartIce(TOKJanusPeer peer) {
        final TOKJanusPeer mpeer = peer;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                TokTvConfig.logDebug(TAG, "Restart ICE with peer: " + mpeer);
                // Peers without a connection are skipped, and no offer is made.
                if (mpeer.hasConnection()) {
                    // IceRestart is added as an optional constraint, so the new offer requests new
                    // ICE credentials.
                    MediaConstraints cs = SessionDescriptionFactory.getOfferConstraints(true);
                    // An audio peer removes the local video stream and a video peer removes the
                    // local audio stream; both clear their recorded stream before re-offering with
                    // constraints for their own kind.
                    if (mpeer.isAudio()) {
                        mpeer.removeStream(localVideoStream);
                        mpeer.setStream((MediaStream) null);
                        cs = SessionDescriptionFactory.getAudioOnlyConstraints(true);
                    } else if (mpeer.isVideo()) {
                        mpeer.removeStream(localAudioStream);
                        mpeer.setStream((MediaStream) null);
                        cs = SessionDescriptionFactory.getVideoOnlyConstraints(true);
                    }
                    mpeer.createOffer(cs);
                }
            }
        });
    }

    private void setupLocalAudio() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because the caller's check ran earlier, and
                // another queued task may have built the stream in the meantime.
                if (localAudioStream == null) {
                    MediaConstraints audioConstraints = SessionDescriptionFactory.getEmptyConstraints();
                    localAudioStream = peerConnectionFactory.createLocalMediaStream("TOKAudio");
                    audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
                    localAudioTrack = peerConnectionFactory.createAudioTrack("", audioSource);
                    localAudioTrack.setEnabled(true);
                    localAudioStream.addTrack(localAudioTrack);
                    if (localAudioStream != null && listener != null) {
                        // Reported with audioPeer, the session's own audio peer, rather than the
                        // peer being published.
                        listener.onStreamAdded(localAudioStream, audioPeer);
                    }
                }
            }
        });
    }

    private void setupLocalVideo() {
        if (this.videoEnabled) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Reuses an existing stream; a new one is created only when the field is null.
                    if (localVideoStream == null) localVideoStream = peerConnectionFactory
                            .createLocalMediaStream("TOKVideo");
                    if (localVideoStream != null) {
                        SessionDescriptionFactory.getVideoQualityConstraints();
                        // Prefer the first front-facing camera, else fall back to the first camera.
                        String[] deviceNames = cameraEnumerator.getDeviceNames();
                        String deviceName = null;
                        for (String name : deviceNames) {
                            if (cameraEnumerator.isFrontFacing(name)) {
                                deviceName = name;
                                break;
                            }
                        }
                        if (deviceName == null && deviceNames.length > 0) {
                            deviceName = deviceNames[0];
                        }
                        // With no cameras at all, deviceName stays null, the stream gets no video
                        // track and no onStreamAdded is sent.
                        if (deviceName != null) {
                            if (useCamera2) {
                                cameraCapturer = new Camera2Capturer(context, deviceName, new CameraVideoCapturer.CameraEventsHandler() {
                                    @Override
                                    public void onCameraOpening(String s) {
                                    }

                                    @Override
                                    public void onCameraError(String s) {
                                    }

                                    @Override
                                    public void onCameraDisconnected() {
                                    }

                                    @Override
                                    public void onCameraFreezed(String s) {
                                    }

                                    @Override
                                    public void onCameraClosed() {
                                    }

                                    @Override
                                    public void onFirstFrameAvailable() {
                                    }
                                });
                            } else {
                                // The Camera1 capturer additionally takes captureToTexture; both
                                // variants ignore every camera event.
                                cameraCapturer = new Camera1Capturer(deviceName, new CameraVideoCapturer.CameraEventsHandler() {
                                    @Override
                                    public void onCameraOpening(String s) {
                                    }

                                    @Override
                                    public void onCameraError(String s) {
                                    }

                                    @Override
                                    public void onCameraDisconnected() {
                                    }

                                    @Override
                                    public void onCameraFreezed(String s) {
                                    }

                                    @Override
                                    public void onCameraClosed() {
                                    }

                                    @Override
                                    public void onFirstFrameAvailable() {
                                    }
                                }, captureToTexture);
                            }

                            // The source is built from the capturer, then the track from the
                            // source; capture starts only after the track is in the stream.
                            videoSource = peerConnectionFactory.createVideoSource(cameraCapturer);
                            localVideoTrack = peerConnectionFactory.createVideoTrack("", videoSource);
                            localVideoTrack.setEnabled(true);
                            localVideoStream.addTrack(localVideoTrack);
                            // Requests 640x480 frames at 15 frames per second.
                            cameraCapturer.startCapture(640, 480, 15);

                            if (listener != null) {
                                listener.onStreamAdded(localVideoStream, videoPeer);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreateSuccess2(final TOKJanusPeer peer, final SessionDescription origSdp) {
        TokTvConfig.logDebug(TAG, "Peer connection did create " + origSdp.type);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // All four options are zero, so applySdpOptions hands back origSdp itself and the
                // local description is the one WebRTC created.
                SessionDescription sdp = SessionDescriptionFactory.applySdpOptions(origSdp, 0, 0, 0, 0);
                // Set directly on this executor task; the outcome returns through onSetSuccess2 or
                // onSetFailure2.
                peer.setLocalDescriptionNoExecutor(sdp);
            }
        });
    }

    @Override
    public void onSetSuccess2(final TOKJanusPeer peer) {
        // Publisher path: after its own offer is set, the state is HAVE_LOCAL_OFFER and the offer
        // goes to the listener to be sent.
        if (peer.getSignalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            SessionDescription sdp = peer.getLocalDescription();
            listener.onOfferCreated(sdp, peer);
        } else if (peer.getSignalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            // The answer uses the full offer constraints, requesting both audio and video
            // reception.
            peer.createAnswer(SessionDescriptionFactory.getOfferConstraints());
        } else if (peer.getSignalingState() == PeerConnection.SignalingState.STABLE) {
            // Only subscribers report in STABLE; a publisher also reaches STABLE once a remote
            // answer is applied, and then nothing is sent.
            if (peer.isSubscriber()) {
                SessionDescription sdp = peer.getLocalDescription();
                listener.onAnswerCreated(sdp, peer);
            }
        }
    }

    @Override
    public void onCreateFailure2(final TOKJanusPeer peer, final String error) {
        // Failures are only logged; no listener callback is made.
        TokTvConfig.logDebug(TAG, "onCreateSDPFailure: " + error);
    }

    @Override
    public void onSetFailure2(final TOKJanusPeer peer, final String error) {
        TokTvConfig.logDebug(TAG, "onSetSDPFailure: " + error);
    }

    @Override
    public void onSignalingChange2(final TOKJanusPeer peer, final PeerConnection.SignalingState newState) {
        TokTvConfig.logDebug(TAG, "Peer connection: Signaling state changed: " + newState);
        listener.onSignalingStateChanged(newState, peer);
    }

    @Override
    public void onIceConnectionChange2(final TOKJanusPeer peer, final PeerConnection.IceConnectionState newState) {
        TokTvConfig.logDebug(TAG, "Peer connection ICE status is: " + newState);
        if (newState == PeerConnection.IceConnectionState.FAILED) {
            // The index counts ICE failures since the last successful connection. Example: FAILED
            // twice gives 0 to 1 to 2, and a later CONNECTED resets it to 0. The listener sees the
            // state after the index is updated.
            peer.setIndex(peer.getIndex() + 1);
        } else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            peer.setIndex(0);
        }
        listener.onIceConnectionStateChanged(newState, peer);
    }

    @Override
    public void onIceConnectionReceivingChange2(final TOKJanusPeer peer, final boolean receiving) {
        TokTvConfig.logDebug(TAG, "onIceConnectionReceivingChange: " + receiving);
    }

    @Override
    public void onIceGatheringChange2(final TOKJanusPeer peer, final PeerConnection.IceGatheringState newState) {
        listener.onIceGatheringStateChanged(newState, peer);
        // A null candidate is passed when gathering completes, so the listener can mark the end of
        // candidates.
        if (newState == PeerConnection.IceGatheringState.COMPLETE) {
            listener.onIceCandidate((IceCandidate) null, peer);
        }
    }

    @Override
    public void onIceCandidate2(final TOKJanusPeer peer, final IceCandidate candidate) {
        listener.onIceCandidate(candidate, peer);
    }

    @Override
    public void onAddStream2(final TOKJanusPeer peer, final MediaStream stream) {
        TokTvConfig.logDebug(TAG, "Peer connection added stream: " + stream);
        // Recording the stream lets closePeer report it as removed when the peer is closed.
        peer.setStream(stream);
        listener.onStreamAdded(stream, peer);
    }

    @Override
    public void onRemoveStream2(final TOKJanusPeer peer, final MediaStream stream) {
        TokTvConfig.logDebug(TAG, "Peer connection removed stream: " + stream);
        // Cleared so that a later closePeer does not report the same stream a second time.
        peer.setStream((MediaStream) null);
        listener.onStreamRemoved(stream, peer);
    }

    @Override
    public void onDataChannel2(final TOKJanusPeer peer, final DataChannel channel) {
        TokTvConfig.logDebug(TAG, "Peer connection did open data channel: " + channel);
    }

    @Override
    public void onRenegotiationNeeded2(final TOKJanusPeer peer) {
        // Only logged; no new offer is created here.
        TokTvConfig.logDebug(TAG, "Peer connection renegotiation stream : " + peer);
    }
}
