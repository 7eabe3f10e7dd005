/*
 * Manages one Janus WebRTC conference session and turns its callbacks into Listener events on the
 * main thread. connect builds and starts a single TOKWebRTC, and disconnect stops it; a new
 * connect has no effect until disconnect has cleared the instance. The inner WebRtcListener
 * resolves each remote peer's feed id to a User. It keeps the list of joined users in sync and
 * posts join, leave, video, ready and mute events to every registered listener through the
 * main-looper handler. The muted flag is reapplied whenever local audio is published, and busy
 * limits onReady to once per startVideo or stopVideo cycle.
 */
package tv.tok.conference;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.MediaStream;

import tv.tok.TokTvConfig;
import tv.tok.conference.janus.TOKJanusPeer;
import tv.tok.conference.janus.TOKWebRTC;
import tv.tok.session.Session;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.StringUtils;

class JanusController {

    private static final String LOG_TAG = TokTvConfig.logTagPrefix + ".JanusController";
    /**
     * Every listener notification is posted here, so listeners always run on the Android main
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private TOKWebRTC rtc;
    /**
     * Requested microphone state. It is kept even while no session exists and is pushed to the
     * session when local audio is published.
     */
    private boolean muted = false;
    /**
     * Set when onReady has been delivered. Cleared by startVideo, stopVideo and disconnect so that
     * the next video start notifies again.
     */
    private boolean busy = false;

    /**
     * Remote users currently in the room; every access locks on this list.
     */
    private final List<User> users = new ArrayList<User>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    void addListener(Listener listener) {
        // Duplicates are checked with equals, so registering the same listener twice gives one set
        // of callbacks.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void connect(Context context, String url, int wsPort, String roomId,
                        boolean mixedAudio, String[] iceServerUrls) {
        // A session is created only when none exists; calls made while connected are ignored,
        // including their new parameters.
        if (null == rtc) {
            this.context = context;
            User currentUser = Session.getCurrentUser();

            rtc = new TOKWebRTC();

            rtc.setContext(context);
            // Falls back to a fixed placeholder name when no user is logged in.
            rtc.setDisplayName(null != currentUser ? currentUser.getDisplayName() : "*anonymous*");
            rtc.setUrl(url + "" + wsPort);
            rtc.setRoomId(roomId);

            ArrayList<String> iceUrls = new ArrayList<String>();
            if (null != iceServerUrls) {
                // A null array simply yields an empty ICE server list.
                Collections.addAll(iceUrls, iceServerUrls);
            }
            rtc.setIceServers(iceUrls);

            if (mixedAudio) {
                rtc.useMixMode();
            } else {
                rtc.useAudioMode();
            }

            // The listener and flags are set before start so that no early callback from the
            // session is missed.
            rtc.setListener(new WebRtcListener());
            rtc.multiStreamEnabled = TokTvConfig.videoEnabled;
            rtc.videoAllowed = TokTvConfig.videoEnabled;
            rtc.start();
        }
    }

    public void disconnect() {
        if (rtc != null) {
            rtc.stop();
            rtc = null;
            // Resetting muted means the next session starts with the microphone on.
            muted = false;
            busy = false;
        }
    }

    void setMuted(final boolean muted) {
        // Only a real change is applied, so repeated calls with the same value start no thread.
        if (this.muted != muted) {
            this.muted = muted;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (rtc != null) {
                        // Reads the field rather than the parameter, so after fast toggling each
                        // thread applies the latest requested state. The null check runs at
                        // execution time in case disconnect ran first.
                        rtc.setMicMuted(JanusController.this.muted);
                    }
                }
            }).start();
        }
    }

    void startVideo() {
        if (rtc != null) {
            // Cleared before the peer is enqueued, so the following onVideoStarted can post
            // onReady again.
            busy = false;            
            rtc.enqueueVideoPeer();
        }
    }

    void stopVideo() {
        if (rtc != null) {
            rtc.unsubscribeVideo();
            busy = false;
        }
    }

    void pauseMedia() {
        if (rtc != null) {
            rtc.onPause();
        }
    }

    void resumeMedia() {
        if (rtc != null) {
            rtc.onResume();
        }
    }

    boolean isMuted() {
        return muted;
    }

    private void addUser(final User user) {
        synchronized (users) {
            // Equality decides membership, so a user whose audio is reported twice is announced
            // only once.
            int originalIndex = users.indexOf(user);
            if (originalIndex == -1) {
                users.add(user);
                // The outer post defers the iteration over listeners to the main thread. Each
                // listener then gets its own further post, so join events arrive one main-loop
                // turn later than leave events.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (final Listener listener : listeners) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onUserJoined(user);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void removeUser(final User user) {
        synchronized (users) {
            if (users.remove(user)) {
                for (final Listener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUserLeft(user);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null user stands for the local camera view.
     */
    private void addVideo(final User user, final TextureView view) {
        synchronized (users) {
            for (final Listener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoJoined(user, view);
                    }
                });
            }
        }
    }

    private void removeVideo(final User user, final TextureView view) {
        synchronized (users) {
            for (final Listener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoLeft(user, view);
                    }
                });
            }
        }
    }

    private void notifyConnected() {
        // Only the first video start after a reset produces onReady; later starts are dropped
        // until busy is cleared.
        if (!busy) {
            busy = true;
            for (final Listener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReady();
                    }
                });
            }
        }
    }

    private void notifyMuteChanged(final boolean muted) {
        synchronized (users) {
            // The user list is emptied without sending onUserLeft for each user; listeners receive
            // only the mute change.
            users.clear();
            for (final Listener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMuteChanged(muted);
                    }
                });
            }
        }
    }

    private class WebRtcListener implements TOKWebRTC.TOKWebRTCListener {

            @Override
            public void onLocalAudioPublished(TOKWebRTC sourceRef) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidPublishAudio");
                // Reapplies the stored mute choice so that a mute requested before publishing
                // takes effect.
                if (null != rtc) {
                    rtc.setMicMuted(muted);
                }
            }

            @Override
            public void onLocalAudioUnpublished(TOKWebRTC sourceRef) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidUnpublishAudio");
            }

            @Override
            public void onAudioStreamAdded(TOKWebRTC sourceRef, MediaStream stream, TOKJanusPeer peer) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidAddAudioStream: " + peer);
                // Local peers are not tracked as users; only remote audio adds entries.
                if (!peer.isLocal()) {
                    String feedId = peer.getFeedId();
                    User user;
                    try {
                        // The feed id is tried as a full JID first. Only an InvalidJidException
                        // triggers the lookup by local part, and a failure there leaves the user
                        // null so the stream is ignored.
                        user = UserManager.getUserByJid(context, feedId);
                    } catch (InvalidJidException e) {
                        try {
                            user = UserManager.getUserByLocalPart(context, feedId);
                        } catch (Exception ee) {
                            user = null;
                        }
                    }
                    if (null != user) {
                        addUser(user);
                    }
                }
            }

            @Override
            public void onVideoStreamAdded(TOKWebRTC sourceRef, MediaStream stream, TOKJanusPeer peer) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidAddVideoStream: " + peer);
            }

            @Override
            public void onAudioStreamRemoved(TOKWebRTC sourceRef, MediaStream stream, TOKJanusPeer peer) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidRemoveAudioStream: " + peer);
                String feedId = peer.getFeedId();
                // An empty feed id cannot be resolved, so removal is skipped for it.
                if (!StringUtils.isEmpty(feedId)) {
                    User user;
                    try {
                        user = UserManager.getUserByJid(context, feedId);
                    } catch (InvalidJidException e) {
                        try {
                            user = UserManager.getUserByLocalPart(context, feedId);
                        } catch (Exception ee) {
                            user = null;
                        }
                    }
                    if (null != user) {
                        removeUser(user);
                    }
                }
            }

            @Override
            public void onVideoStreamRemoved(TOKWebRTC sourceRef, MediaStream stream, TOKJanusPeer peer) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidRemoveVideoStream: " + peer);
            }

            @Override
            public void onRemoteVideoAdded(TOKWebRTC sourceRef, TextureView videoView, TOKJanusPeer peer) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidPublishVideo");
                // Local video is forwarded with a null user so listeners can tell it apart from
                // remote feeds.
                if (peer.isLocal()) {
                    addVideo(null, videoView);
                } else {
                    String feedId = peer.getFeedId();
                    User user = null;
                    try {
                        user = UserManager.getUserByJid(context, feedId);
                    } catch (InvalidJidException e) {
                        try {
                            user = UserManager.getUserByLocalPart(context, feedId);
                        } catch (Exception ee) {
                            //suppress exception
                        }
                    }

                    if (null != user) {
                        addVideo(user, videoView);
                    }
                }
            }

            @Override
            public void onRemoteVideoRemoved(TOKWebRTC sourceRef, TextureView videoView, TOKJanusPeer peer) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidUnpublishVideo");
                if (peer.isLocal()) {
                    removeVideo(null, videoView);
                } else {
                    String feedId = peer.getFeedId();
                    User user = null;
                    try {
                        user = UserManager.getUserByJid(context, feedId);
                    } catch (InvalidJidException e) {
                        try {
                            user = UserManager.getUserByLocalPart(context, feedId);
                        } catch (Exception ee) {
                            //suppress exception
                        }
                    }
                    if (null != user) {
                        removeVideo(user, videoView);
                    }
                }
            }

            @Override
            public void onVideoStarted(TOKWebRTC sourceRef, String username) {
                // Reports readiness at most once per cycle, depending on busy.
                notifyConnected();
            }

            @Override
            public void onStateChanged(TOKWebRTC sourceRef, TOKWebRTC.TOKWebRTCState state) {
                TokTvConfig.logDebug(LOG_TAG, "tokWebRTCDidChangeConnectionStatus: " + state);
                switch (state) {
                    case TOKWebRTCStateInitializing:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: WEBSOCKET STARTING");
                        break;
                    case TOKWebRTCStateConnecting:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: WEBSOCKET CONNECTING");
                        break;
                    case TOKWebRTCStateReconnecting:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: WEBSOCKET RECONNECTING");
                        break;
                    case TOKWebRTCStateConnected:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: JANUS CONNECTED");
                        break;
                    case TOKWebRTCStateDisconnecting:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: DISCONNECTING");
                        break;
                    case TOKWebRTCStateDisconnected:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: DISCONNECTED");
                        // A clean disconnect clears the user list and reports the unmuted state.
                        notifyMuteChanged(false);
                        break;
                    case TOKWebRTCStateErrorConnecting:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: ErrorConnecting");
                        // A connection error reports the muted state and tears down the session,
                        // so a later connect can build a new one.
                        notifyMuteChanged(true);
                        disconnect();
                    case TOKWebRTCStateErrorDisconnecting:
                        TokTvConfig.logDebug(LOG_TAG,"TOKJANUS: ErrorDisconnecting");
                        break;
                }

            }
        }


    /**
     * Every callback is delivered on the main thread. In the video callbacks a null user means the
     * local stream.
     */
    public interface Listener {
        void onReady();

        void onUserJoined(User user);
        void onVideoJoined(User user, TextureView view);
        void onMuteChanged(boolean muted);

        void onUserLeft(User user);
        void onVideoLeft(User user, TextureView view);
    }

}
