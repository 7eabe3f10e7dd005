// Stand-in for WebRTC's org.webrtc.PeerConnection (the native library can't load here). No media
// flows, but the signalling is real: offers and answers are SDP texts built from the local streams,
// the constraints and the remote description; descriptions move the signalling state; host ICE
// candidates on 127.0.0.1 are gathered for each m-line; remote m-lines that send media add a
// remote stream; once offer and answer are both applied, ICE reports CONNECTED. Every observer
// call runs on one "signalling" thread, in order. See README, "Stand-ins".
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    /** One m-line of a description: its kind, mid, direction, payload types and codec names, stream label. */
    private static class MLine {
        String kind;
        String mid;
        String direction = "sendrecv";
        String msid;
        final List<String[]> codecs = new ArrayList<>();

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }
    }

    private static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static final Random random = new Random();

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private final long sessionId = Math.abs(random.nextLong());
    private int sessionVersion = 1;
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public boolean addStream(final MediaStream stream) {
        post(() -> {
            localStreams.add(stream);
            observer.onRenegotiationNeeded();
        });
        return true;
    }

    public void removeStream(final MediaStream stream) {
        post(() -> {
            if (localStreams.remove(stream)) {
                observer.onRenegotiationNeeded();
            }
        });
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            List<MLine> lines = new ArrayList<>();
            for (String kind : new String[]{"audio", "video"}) {
                boolean sending = hasLocalTrack(kind);
                String receive = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
                if (sending || constraints.isTrue(receive)) {
                    MLine line = new MLine();
                    line.kind = kind;
                    line.mid = kind;
                    line.direction = sending ? "sendrecv" : "recvonly";
                    line.codecs.add(kind.equals("audio") ? new String[]{"111", "opus/48000/2"} : new String[]{"96", "VP8/90000"});
                    lines.add(line);
                }
            }
            if (iceUfrag == null || constraints.isTrue("IceRestart")) {
                newIceCredentials();
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(lines)));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            List<MLine> lines = new ArrayList<>();
            for (MLine remote : parseSdp(remoteDescription.description)) {
                MLine line = new MLine();
                line.kind = remote.kind;
                line.mid = remote.mid;
                boolean sending = hasLocalTrack(remote.kind);
                boolean receiving = remote.sends();
                line.direction = sending && receiving ? "sendrecv" : receiving ? "recvonly"
                        : sending && remote.direction.equals("recvonly") ? "sendonly" : "inactive";
                String supported = remote.kind.equals("audio") ? "opus/" : "VP8/";
                for (String[] codec : remote.codecs) {
                    if (codec[1].startsWith(supported)) {
                        line.codecs.add(codec);
                        break;
                    }
                }
                lines.add(line);
            }
            if (iceUfrag == null) {
                newIceCredentials();
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(lines)));
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            SignalingState next = null;
            if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                next = SignalingState.HAVE_LOCAL_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                next = SignalingState.STABLE;
            }
            if (next == null || !isSdp(sdp)) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type + " sdp: called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
            setSignalingState(next);
            sdpObserver.onSetSuccess();
            gatherCandidates();
            connectIfNegotiated();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            SignalingState next = null;
            if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                next = SignalingState.HAVE_REMOTE_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
                next = SignalingState.STABLE;
            }
            if (next == null || !isSdp(sdp)) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type + " sdp: " + (next == null ? "called in wrong state: " + signalingState : "not an SDP"));
                return;
            }
            remoteDescription = sdp;
            setSignalingState(next);
            addRemoteStream(parseSdp(sdp.description));
            sdpObserver.onSetSuccess();
            connectIfNegotiated();
        });
    }

    /** Closes the connection: ICE and signalling go to CLOSED, and the observer hears nothing more. */
    public void dispose() {
        Runnable close = () -> {
            if (!closed) {
                iceConnectionState = IceConnectionState.CLOSED;
                observer.onIceConnectionChange(iceConnectionState);
                setSignalingState(SignalingState.CLOSED);
                closed = true;
                localStreams.clear();
            }
        };
        if (Thread.currentThread().getName().equals("webrtc-signaling")) {
            close.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        signalingThread.execute(() -> {
            close.run();
            done.countDown();
        });
        ThreadUtils.awaitUninterruptibly(done);
    }

    private void post(final Runnable task) {
        signalingThread.execute(() -> {
            if (!closed) {
                task.run();
            }
        });
    }

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private String localStreamLabel(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return stream.label();
            }
        }
        return null;
    }

    private void newIceCredentials() {
        iceUfrag = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 4);
        icePwd = Long.toString(Math.abs(random.nextLong()), 36) + Long.toString(Math.abs(random.nextLong()), 36);
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private String buildSdp(List<MLine> lines) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\nt=0 0\r\na=group:BUNDLE");
        for (MLine line : lines) {
            sdp.append(' ').append(line.mid);
        }
        sdp.append("\r\n");
        for (MLine line : lines) {
            boolean rejected = line.codecs.isEmpty();
            sdp.append("m=").append(line.kind).append(rejected ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
            for (String[] codec : line.codecs) {
                sdp.append(' ').append(codec[0]);
            }
            sdp.append("\r\nc=IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=mid:").append(line.mid).append("\r\na=").append(rejected ? "inactive" : line.direction).append("\r\na=rtcp-mux\r\n");
            for (String[] codec : line.codecs) {
                sdp.append("a=rtpmap:").append(codec[0]).append(' ').append(codec[1]).append("\r\n");
            }
            String label = localStreamLabel(line.kind);
            if (label != null && line.sends() && !rejected) {
                sdp.append("a=msid:").append(label).append(' ').append(label).append(line.kind.charAt(0)).append('0').append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static boolean isSdp(SessionDescription sdp) {
        return sdp.description != null && sdp.description.startsWith("v=0");
    }

    private static List<MLine> parseSdp(String sdp) {
        List<MLine> lines = new ArrayList<>();
        MLine line = null;
        for (String text : sdp.split("\r?\n")) {
            if (text.startsWith("m=")) {
                line = new MLine();
                line.kind = text.substring(2).split(" ")[0];
                line.mid = line.kind;
                lines.add(line);
            } else if (line == null) {
                continue;
            } else if (text.startsWith("a=mid:")) {
                line.mid = text.substring(6).trim();
            } else if (text.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                line.direction = text.substring(2);
            } else if (text.startsWith("a=msid:")) {
                line.msid = text.substring(7).split(" ")[0];
            } else if (text.startsWith("a=rtpmap:")) {
                line.codecs.add(text.substring(9).split(" ", 2));
            }
        }
        return lines;
    }

    /** Adds one remote stream, on the first description whose m-lines send media, with a track for each such m-line. */
    private void addRemoteStream(List<MLine> lines) {
        if (remoteStream != null) {
            return;
        }
        MediaStream stream = null;
        for (MLine line : lines) {
            if (line.sends()) {
                if (stream == null) {
                    stream = new MediaStream(line.msid != null ? line.msid : "default");
                }
                if (line.kind.equals("audio")) {
                    stream.addTrack(new AudioTrack(line.mid));
                } else if (line.kind.equals("video")) {
                    stream.addTrack(new VideoTrack(line.mid));
                }
            }
        }
        if (stream != null) {
            remoteStream = stream;
            observer.onAddStream(stream);
            observer.onAddTrack(new RtpReceiver(), new MediaStream[]{stream});
        }
    }

    /** Gathers one host candidate on 127.0.0.1 per m-line, once for each set of ICE credentials. */
    private void gatherCandidates() {
        if (iceUfrag.equals(gatheredUfrag)) {
            return;
        }
        gatheredUfrag = iceUfrag;
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        List<MLine> lines = parseSdp(localDescription.description);
        for (int i = 0; i < lines.size(); i++) {
            int port = 49152 + random.nextInt(16383);
            String candidate = "candidate:" + (1000 + i) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + iceUfrag;
            observer.onIceCandidate(new IceCandidate(lines.get(i).mid, i, candidate));
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    /** With offer and answer both applied, ICE checks the pair and connects. */
    private void connectIfNegotiated() {
        if (signalingState == SignalingState.STABLE && localDescription != null && remoteDescription != null
                && iceConnectionState == IceConnectionState.NEW) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
            observer.onIceConnectionReceivingChange(true);
        }
    }
}
