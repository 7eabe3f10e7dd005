package tv.tok.xmpp;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import tv.tok.TokTv;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.ads.AdsManager;
import tv.tok.analytics.GaTracker;
import tv.tok.audio.SoundManifest;
import tv.tok.conference.ConferenceManager;
import tv.tok.chat.ChatManager2;
import tv.tok.groupphoto.GroupPhotoManager;
import tv.tok.model.MatchInfo;
import tv.tok.queue.UserActionQueue;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.advertising.AdvertisingElement;
import tv.tok.xmpp.advertising.AdvertisingProvider;
import tv.tok.xmpp.attachment.AttachmentElement;
import tv.tok.xmpp.attachment.AttachmentProvider;
import tv.tok.xmpp.background.BackgroundElement;
import tv.tok.xmpp.background.BackgroundProvider;
import tv.tok.xmpp.chatmarkers.ChatMarkerDisplayed;
import tv.tok.xmpp.chatmarkers.ChatMarkerDisplayedProvider;
import tv.tok.xmpp.delay.DelayInfo;
import tv.tok.xmpp.delay.DelayInfoProvider;
import tv.tok.xmpp.devicetoken.AddTokenIq;
import tv.tok.xmpp.devicetoken.RemoveTokenIq;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.extroster.ExtRosterGetIq;
import tv.tok.xmpp.extroster.ExtRosterItem;
import tv.tok.xmpp.extroster.ExtRosterItemProvider;
import tv.tok.xmpp.extroster.ExtRosterResultIq;
import tv.tok.xmpp.extroster.ExtRosterResultProvider;
import tv.tok.xmpp.groupphoto.GroupPhotoIq;
import tv.tok.xmpp.groupphoto.GroupPhotoIqProvider;
import tv.tok.xmpp.groupphoto.GroupPhotoProvider;
import tv.tok.xmpp.groupphoto.GroupPhotoRequestIq;
import tv.tok.xmpp.hashsearch.SearchByHashRequest;
import tv.tok.xmpp.hashsearch.SearchProvider;
import tv.tok.xmpp.hashsearch.SearchResult;
import tv.tok.xmpp.logaction.LogActionProvider;
import tv.tok.xmpp.logaction.LogActionRequest;
import tv.tok.xmpp.logaction.LogActionResponse;
import tv.tok.xmpp.logadvertising.LogAdvertisingRequest;
import tv.tok.xmpp.logemailregistration.LogEmailRegistrationRequest;
import tv.tok.xmpp.logfriends.LogFriendsRequest;
import tv.tok.xmpp.muc.MucAdminQuery;
import tv.tok.xmpp.loginmessage.ClientInfoRequest;
import tv.tok.xmpp.loginmessage.LoginMessageProvider;
import tv.tok.xmpp.loginmessage.LoginMessageResponse;
import tv.tok.xmpp.password.PasswordResetRequest;
import tv.tok.xmpp.profile.ProfileProviders;
import tv.tok.xmpp.profile.ProfileUpdate;
import tv.tok.xmpp.profile.ValidateProfileError;
import tv.tok.xmpp.registrationaccesstoken.AccessTokenProvider;
import tv.tok.xmpp.registrationaccesstoken.AccessTokenRequest;
import tv.tok.xmpp.registrationaccesstoken.AccessTokenResult;
import tv.tok.xmpp.registrationemail.EmailRegistrationProvider;
import tv.tok.xmpp.registrationemail.EmailRegistrationRequest;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationProvider;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationRequest;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationResult;
import tv.tok.xmpp.room.RoomClaimIq;
import tv.tok.xmpp.room.RoomEvent;
import tv.tok.xmpp.room.RoomEventProvider;
import tv.tok.xmpp.room.RoomInfo;
import tv.tok.xmpp.room.RoomInviteIq;
import tv.tok.xmpp.room.RoomQueryProvider;
import tv.tok.xmpp.room.RoomResultIq;
import tv.tok.xmpp.room.RoomRetractIq;
import tv.tok.xmpp.room.RoomReturnIq;
import tv.tok.xmpp.roomsound.RoomSoundRequest;
import tv.tok.xmpp.roomsound.SoundElementProvider;
import tv.tok.xmpp.settings.SettingsProvider;
import tv.tok.xmpp.settings.SettingsRequest;
import tv.tok.xmpp.settings.SettingsResult;
import tv.tok.xmpp.settings.SettingsUpdate;
import tv.tok.xmpp.soundcarousel.SoundCarouselProvider;
import tv.tok.xmpp.soundcarousel.SoundCarouselRequest;
import tv.tok.xmpp.soundcarousel.SoundCarouselResult;
import tv.tok.xmpp.timestamp.TimestampElement;
import tv.tok.xmpp.timestamp.TimestampProvider;
import tv.tok.xmpp.token.TokenProvider;
import tv.tok.xmpp.token.TokenRequest;
import tv.tok.xmpp.token.TokenResponse;
import tv.tok.xmpp.usersearch.SearchUserRequest;
import tv.tok.xmpp.vcardupdate.VCardUpdateExtension;
import tv.tok.xmpp.vcardupdate.VCardUpdateProvider;

/**
 * The SDK's XMPP client (Smack 4.1). One worker thread runs the queued operations one at a time on
 * a connection it opens when an operation needs one: logged in with the session's account, or
 * anonymous for the registration and password-reset requests made before a login. Callbacks are
 * always delivered on the main thread. The connection stays up while holders are attached and is
 * stopped a while after the last one detaches.
 */
public class TokTvClient {
    static final String logTag = TokTvConfig.logTagPrefix + ".TokTvClient";
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Delay between the last detach and the stop of the connection. */
    private static final long STOP_DELAY = 30000L;
    /** Delay before reconnecting after the connection dropped while holders were attached. */
    private static final long RECONNECT_DELAY = 5000L;

    private static final int CONNECT_ACCOUNT = 0;
    private static final int CONNECT_ANY = 1;
    private static final int CONNECT_NONE = 2;

    private static TokTvClient instance;

    static {
        // The server decides on friendships: subscription requests are answered by the user.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        AdvertisingProvider.register();
        AttachmentProvider.register();
        BackgroundProvider.register();
        ChatMarkerDisplayedProvider.register();
        DelayInfoProvider.register();
        ExtRosterItemProvider.register();
        ExtRosterResultProvider.register();
        GroupPhotoIqProvider.register();
        GroupPhotoProvider.register();
        SearchProvider.register();
        LogActionProvider.register();
        LoginMessageProvider.register();
        ProfileProviders.registerProviders();
        AccessTokenProvider.register();
        EmailRegistrationProvider.register();
        FacebookRegistrationProvider.register();
        RoomEventProvider.register();
        RoomQueryProvider.register();
        SoundElementProvider.register();
        SettingsProvider.register();
        SoundCarouselProvider.register();
        TimestampProvider.register();
        TokenProvider.register();
        VCardUpdateProvider.register();
    }

    final Context context;
    /** The logged-in user, null while no account is logged in. */
    User currentUser;
    /** Full JID of the logged-in connection. */
    String localUser;
    final Map<String, MultiUserChat> groupChats = new HashMap<String, MultiUserChat>();
    final Map<User, Chat> privateChats = new HashMap<User, Chat>();

    private final LinkedBlockingQueue<QueuedOperation> operations = new LinkedBlockingQueue<QueuedOperation>();
    private final List<ConnectionStatusListener> statusListeners = new CopyOnWriteArrayList<ConnectionStatusListener>();
    private final Set<Object> holders = new HashSet<Object>();
    /** JIDs this user asked for friendship since the start; see the subscribe presence. */
    private final Set<String> requestedFriends = java.util.Collections.synchronizedSet(new HashSet<String>());
    private final Runnable stopRunnable = new TokTvClient$1(this);
    private final Runnable reconnectRunnable = this::reconnect;
    private final ConnectionHandler connectionHandler = new ConnectionHandler();

    /** Used only by the worker thread. */
    private XMPPTCPConnection connection;
    private Account account;
    private volatile ConnectionStatus status = ConnectionStatus.OFFLINE;

    public TokTvClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread worker = new Thread(this::runOperations, "TokTvClient");
        worker.setDaemon(true);
        worker.start();
    }

    public static TokTvClient getInstance() {
        return instance;
    }

    public static void setInstance(TokTvClient client) {
        instance = client;
    }

    // ---------------------------------------------------------------- types

    /** One callback for every operation; it runs on the main thread. */
    public interface Callback<T, E> {
        void onSuccess(T result);

        void onError(E error);
    }

    public enum ConnectionStatus {
        OFFLINE,
        CONNECTING,
        ONLINE
    }

    public interface ConnectionStatusListener {
        void onStatusChanged(ConnectionStatus status);
    }

    public static class LoginException extends Exception {
        private final boolean wrongCredentials;

        LoginException(String message, Exception cause, boolean wrongCredentials) {
            super(message, cause);
            this.wrongCredentials = wrongCredentials;
        }

        public boolean isWrongCredentials() {
            return wrongCredentials;
        }
    }

    /** A unit of work run by the worker thread on a connection. */
    abstract class QueuedOperation {
        /**
         * Only its name matters: with a member called this$0 here, javac names this class's own
         * outer-instance field this$0$, so it no longer clashes with the this$0 field that the
         * operations in their own files (TokTvClient$N) declare.
         */
        private final TokTvClient this$0 = TokTvClient.this;

        public abstract void execute(XMPPTCPConnection connection);

        /** Called instead of execute when no connection can be had. */
        public abstract void cancel();

        /** Which connection the operation needs: logged in (the default), any, or none. */
        int connectionMode() {
            return CONNECT_ACCOUNT;
        }
    }

    // ---------------------------------------------------------------- connection life

    public void attach(Object holder) {
        boolean first;
        synchronized (holders) {
            first = holders.isEmpty();
            holders.add(holder);
        }
        mainHandler.removeCallbacks(stopRunnable);
        if (first) {
            enqueue(new ConnectOperation(this));
        }
    }

    public void detach(Object holder) {
        synchronized (holders) {
            if (!holders.remove(holder) || !holders.isEmpty()) {
                return;
            }
        }
        mainHandler.postDelayed(stopRunnable, STOP_DELAY);
    }

    public void addStatusListener(ConnectionStatusListener listener, boolean notifyCurrent) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
        if (notifyCurrent) {
            final ConnectionStatus current = status;
            mainHandler.post(() -> listener.onStatusChanged(current));
        }
    }

    public void removeStatusListener(ConnectionStatusListener listener) {
        statusListeners.remove(listener);
    }

    /** Stops the connection; the next operation or attach opens it again. */
    void stopClient() {
        enqueue(new DisconnectOperation(this));
    }

    /** Called once the contacts permission is granted: logs the user's and the contacts' addresses. */
    public void logFriends() {
        enqueue(new LogFriendsOperation(this));
    }

    public void connectWith(Account account, Callback<Void, LoginException> callback) {
        enqueue(new LoginOperation(this, account, callback));
    }

    /** Logs out remotely: removes the device token and closes the connection. */
    public void logoutRemote(Callback<Void, Exception> callback) {
        enqueue(new LogoutOperation(this, callback));
    }

    private void enqueue(QueuedOperation operation) {
        operations.add(operation);
    }

    private void reconnect() {
        synchronized (holders) {
            if (holders.isEmpty()) {
                return;
            }
        }
        enqueue(new ConnectOperation(this));
    }

    private void runOperations() {
        while (true) {
            QueuedOperation operation;
            try {
                operation = operations.take();
            } catch (InterruptedException ex) {
                return;
            }
            XMPPTCPConnection conn;
            try {
                conn = connectionFor(operation.connectionMode());
            } catch (Exception ex) {
                Log.w(logTag, "no connection for " + operation.getClass().getName(), ex);
                operation.cancel();
                continue;
            }
            try {
                operation.execute(conn);
            } catch (Exception ex) {
                Log.e(logTag, "operation " + operation.getClass().getName() + " failed", ex);
            }
        }
    }

    private boolean isLoggedIn() {
        return connection != null && connection.isAuthenticated() && !connection.isAnonymous();
    }

    private XMPPTCPConnection connectionFor(int mode) throws Exception {
        if (mode == CONNECT_NONE || isLoggedIn()) {
            return connection;
        }
        Account current = account != null ? account : Session.getSession();
        if (current != null) {
            login(current);
        } else if (mode == CONNECT_ACCOUNT) {
            throw new Exception("user not registered");
        } else if (connection == null || !connection.isAuthenticated()) {
            disconnect();
            XMPPTCPConnection conn = newConnection(null, null);
            conn.connect();
            conn.loginAnonymously();
            connection = conn;
        }
        return connection;
    }

    private XMPPTCPConnection newConnection(String username, String password) {
        TokTvEnvironment env = TokTvEnvironment.getInstance(context);
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(env.getXmppHost())
                .setHost(env.getXmppHost())
                .setPort(env.getXmppPort())
                .setResource(env.getAppId())
                .setSendPresence(false);
        // Plain connections only to a server on this machine; elsewhere TLS stays required.
        if ("127.0.0.1".equals(env.getXmppHost()) || "localhost".equals(env.getXmppHost())) {
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        }
        if (username != null) {
            builder.setUsernameAndPassword(username, password);
        }
        XMPPTCPConnection conn = new XMPPTCPConnection(builder.build());
        conn.addConnectionListener(connectionHandler);
        return conn;
    }

    /** Opens a connection logged in with the account, and sets up the session on it. */
    private void login(Account newAccount) throws LoginException {
        disconnect();
        setStatus(ConnectionStatus.CONNECTING);
        XMPPTCPConnection conn = newConnection(encodeJid(newAccount.username), newAccount.getPassword());
        // Synchronous, after the roster's own listener: a presence is in the roster before a friend's
        // refresh that follows it reads it there, and presences are stored in order of arrival.
        conn.addSyncStanzaListener(new PresenceHandler(conn), StanzaTypeFilter.PRESENCE);
        MessageHandler messageHandler = new MessageHandler(conn);
        // Synchronous: one at a time in order of arrival, so a burst is stored in the order it was sent.
        conn.addSyncStanzaListener(messageHandler, StanzaTypeFilter.MESSAGE);
        MultiUserChatManager.getInstanceFor(conn).addInvitationListener(messageHandler);
        try {
            conn.connect();
            conn.login();
        } catch (SASLErrorException ex) {
            conn.disconnect();
            setStatus(ConnectionStatus.OFFLINE);
            throw new LoginException("wrong credentials", ex, true);
        } catch (Exception ex) {
            conn.disconnect();
            setStatus(ConnectionStatus.OFFLINE);
            throw new LoginException("unable to log in", ex, false);
        }
        connection = conn;
        account = newAccount;
        localUser = conn.getUser();
        currentUser = UserManager.getUserByUsername(context, newAccount.username);
        Session.updateSession(context, newAccount, currentUser);
        setStatus(ConnectionStatus.ONLINE);
        setUpSession(conn);
    }

    /** The after-login requests: own profile, login message, sound carousel, extended roster, device token. */
    private void setUpSession(XMPPTCPConnection conn) {
        // The user's own names and picture, as the Me tab saves them (UploadProfileOperation): the
        // extended roster leaves out the user's own item.
        try {
            VCard vCard = VCardManager.getInstanceFor(conn).loadVCard();
            UserManager.updateProfile(context, currentUser, vCard.getFirstName(), vCard.getLastName(), vCard.getNickName(), vCard.getAvatar());
        } catch (Exception ex) {
            Log.e(logTag, "unable to load the own vCard", ex);
        }
        try {
            List<ExtRosterCapability> capabilities = new ArrayList<ExtRosterCapability>();
            capabilities.add(ExtRosterCapability.CHAT);
            capabilities.add(ExtRosterCapability.CHAT_PTT);
            capabilities.add(ExtRosterCapability.CHAT_PICTURES);
            capabilities.add(ExtRosterCapability.CHAT_SOUNDS);
            if (TokTvConfig.videoEnabled) {
                capabilities.add(ExtRosterCapability.TALK);
                capabilities.add(ExtRosterCapability.TALK_WEBRTC);
            }
            IQ reply = sendIqAndWait(this, conn, new ClientInfoRequest(capabilities, new LinkedHashMap<String, String>()));
            if (reply instanceof LoginMessageResponse) {
                applyLoginMessage((LoginMessageResponse) reply);
            }
        } catch (Exception ex) {
            Log.e(logTag, "unable to get the login message", ex);
        }
        try {
            IQ reply = sendIqAndWait(this, conn, new SoundCarouselRequest());
            if (reply instanceof SoundCarouselResult) {
                loadSounds(((SoundCarouselResult) reply).getSounds());
            }
        } catch (Exception ex) {
            Log.e(logTag, "unable to get the sound carousel", ex);
        }
        try {
            IQ reply = sendIqAndWait(this, conn, new ExtRosterGetIq());
            if (reply instanceof ExtRosterResultIq) {
                UserManager.syncRoster(context, ((ExtRosterResultIq) reply).getItems());
            }
        } catch (Exception ex) {
            Log.e(logTag, "unable to get the extended roster", ex);
        }
        // Sent after the roster sync, so the friends' presences find their friendship in place.
        try {
            conn.sendStanza(new Presence(Presence.Type.available));
        } catch (Exception ex) {
            Log.e(logTag, "unable to send presence", ex);
        }
        // The group chats follow the bookmarks; back into the bookmarked ones, with their history since the last stored message.
        try {
            List<BookmarkedConference> bookmarks = BookmarkManager.getBookmarkManager(conn).getBookmarkedConferences();
            ChatManager2.syncBookmarks(context, bookmarks);
            for (BookmarkedConference bookmark : bookmarks) {
                tv.tok.chat.Chat chat = ChatManager2.getGroupChat(context, bookmark.getJid(), false);
                joinGroupChat(this, currentUser, getOrCreateGroupChat(this, conn, bookmark.getJid()), bookmark.getPassword(),
                        chat != null ? chat.getLastMessageTimestamp() : new Date());
            }
        } catch (Exception ex) {
            Log.e(logTag, "unable to join the bookmarked group chats", ex);
        }
        String deviceToken = TokTv.getDeviceToken(context);
        if (deviceToken != null) {
            try {
                sendIqAndWait(this, conn, new AddTokenIq(deviceToken));
            } catch (Exception ex) {
                Log.e(logTag, "unable to register the device token", ex);
            }
        }
        boolean idle;
        synchronized (holders) {
            idle = holders.isEmpty();
        }
        if (idle) {
            mainHandler.postDelayed(stopRunnable, STOP_DELAY);
        }
    }

    /** Keeps the settings the server sends at login where the SDK reads them. */
    private void applyLoginMessage(LoginMessageResponse response) {
        LoginMessageResponse.ConfigSettings config = response.getConfig();
        if (config != null) {
            TokTvConfig.groupChatEnabled = config.getGroupchatEnabled();
            TokTvConfig.notificationsEnabled = config.getNotificationsEnabled();
            TokTvConfig.geolocationServerUrl = config.getGeolocationServerUrl();
        }
        LoginMessageResponse.GroupPhotoSettings groupPhoto = response.getGroupPhoto();
        if (groupPhoto != null && groupPhoto.getBackgroundUrl() != null) {
            GroupPhotoManager.fetchBackground(context, groupPhoto.getBackgroundUrl(), false, groupPhoto.getPreview(),
                    groupPhoto.getPreviewSound() ? groupPhoto.getPreviewSoundUrl() : null, !groupPhoto.getPreviewVibrate());
        }
        if (response.getDimensions() != null) {
            for (LoginMessageResponse.Dimension dimension : response.getDimensions()) {
                GaTracker.setCustomDimension(Integer.parseInt(dimension.getIndex()), dimension.getValue());
            }
        }
    }

    /** The carousel's sounds, as SoundManifest keeps them: the icon is the key that the carousel shows. */
    private void loadSounds(SoundCarouselResult.Sound[] sounds) {
        final SoundManifest.SoundInfo[] infos = new SoundManifest.SoundInfo[sounds.length];
        for (int i = 0; i < sounds.length; i++) {
            infos[i] = new SoundManifest.SoundInfo();
            infos[i].key = sounds[i].getIconUrl();
            infos[i].url = sounds[i].getSoundUrl();
            infos[i].alias = sounds[i].getName();
            infos[i].label = sounds[i].getAuthor();
        }
        // On the main thread, where SoundCache hands its files back.
        mainHandler.post(() -> SoundManifest.load(context, infos, false, System.currentTimeMillis()));
    }

    private void disconnect() {
        if (connection != null) {
            XMPPTCPConnection conn = connection;
            connection = null;
            localUser = null;
            synchronized (groupChats) {
                groupChats.clear();
            }
            synchronized (privateChats) {
                privateChats.clear();
            }
            conn.removeConnectionListener(connectionHandler);
            conn.disconnect();
            setStatus(ConnectionStatus.OFFLINE);
        }
    }

    private void setStatus(final ConnectionStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            mainHandler.post(() -> {
                for (ConnectionStatusListener listener : statusListeners) {
                    listener.onStatusChanged(newStatus);
                }
            });
        }
    }

    class ConnectionHandler extends AbstractConnectionListener {
        @Override
        public void connectionClosedOnError(Exception ex) {
            Log.w(logTag, "connection closed on error", ex);
            enqueue(new DisconnectOperation(TokTvClient.this));
            mainHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY);
        }
    }

    /** Presences of the other users of the host, kept in the user database. */
    class PresenceHandler implements StanzaListener {
        private final XMPPTCPConnection connection;

        PresenceHandler(XMPPTCPConnection connection) {
            this.connection = connection;
        }

        @Override
        public void processPacket(Stanza stanza) {
            Presence presence = (Presence) stanza;
            String from = presence.getFrom();
            // Rooms, services and this user's own presences are not about a friend.
            if (from == null || XmppStringUtils.parseLocalpart(from).isEmpty()
                    || !TokTvEnvironment.getInstance(context).getXmppHost().equals(XmppStringUtils.parseDomain(from))
                    || XmppStringUtils.parseBareJid(from).equals(XmppStringUtils.parseBareJid(localUser))) {
                return;
            }
            User user;
            try {
                user = UserManager.getUserByJid(context, from);
            } catch (Exception ex) {
                Log.w(logTag, "presence from an invalid jid " + from, ex);
                return;
            }
            // No switch on the enum: javac would add a TokTvClient$N class for its map.
            Presence.Type type = presence.getType();
            if (type == Presence.Type.available) {
                UserManager.setOnline(context, user, true, false);
                // A changed profile: fetched now, as a refresh keeps a profile it holds for a day.
                if (presence.getExtension("x", "vcard-temp:x:update") != null) {
                    enqueue(new RefreshFriendOperation(TokTvClient.this, user));
                }
            } else if (type == Presence.Type.unavailable) {
                UserManager.setOnline(context, user, false, false);
            } else if (type == Presence.Type.subscribe) {
                // A request from a user this one asked first completes the friendship. The roster
                // entry tells it across restarts, but its push may be handled after this presence.
                RosterEntry entry = Roster.getInstanceFor(connection).getEntry(user.getJid());
                if (requestedFriends.remove(user.getJid())
                        || entry != null && (entry.getStatus() == RosterPacket.ItemStatus.subscribe || entry.getType() == RosterPacket.ItemType.to)) {
                    enqueue(new TokTvClient$16(TokTvClient.this, user.getJid()));
                    enqueue(new RefreshFriendOperation(TokTvClient.this, user));
                } else if (User.FriendStatus.FROM.equals(user.getFriendStatus())) {
                    UserActionQueue.addUser(context, user);
                } else {
                    // The refresh turns the user FROM, and UserManager hands the request to the queue once.
                    enqueue(new RefreshFriendOperation(TokTvClient.this, user));
                }
            } else if (type == Presence.Type.subscribed) {
                enqueue(new RefreshFriendOperation(TokTvClient.this, user));
            } else if (type == Presence.Type.unsubscribe || type == Presence.Type.unsubscribed) {
                UserManager.resetUserFriendship(context, user.getJid());
            }
        }
    }

    /** Messages and group chat invitations, handed to the chat manager. */
    class MessageHandler implements StanzaListener, InvitationListener {
        private final XMPPTCPConnection connection;

        MessageHandler(XMPPTCPConnection connection) {
            this.connection = connection;
        }

        @Override
        public void processPacket(Stanza stanza) {
            Message message = (Message) stanza;
            String from = message.getFrom();
            if (from == null || message.getType() == Message.Type.error) {
                return;
            }
            RoomEvent roomEvent = message.getExtension("event", "toktv:protocol:room#tokens");
            if (roomEvent != null && roomEvent.getRoom() != null) {
                mainHandler.post(() -> onRoomEvent(roomEvent.getRoom()));
                return;
            }
            // An ad pushed to the user: the overlay shows it once it is loaded from the ad server.
            AdvertisingElement advertising = message.getExtension("advertising", "toktv:protocol:advertising#manual");
            if (advertising != null) {
                AdsManager.getInstance().requestAd(advertising.getServerUrl(), advertising.getId());
                return;
            }
            // A new group photo background pushed during the session, kept as the login message's is.
            BackgroundElement background = message.getExtension("groupphoto", "toktv:protocol:groupphoto#background");
            if (background != null && background.getBackgroundUrl() != null) {
                GroupPhotoManager.fetchBackground(context, background.getBackgroundUrl(), true, background.isPreview(),
                        background.isPreviewSound() ? background.getPreviewSoundUrl() : null, !background.isPreviewVibrate());
                return;
            }
            String groupId = null;
            String senderJid = from;
            if (message.getType() == Message.Type.groupchat) {
                groupId = XmppStringUtils.parseBareJid(from);
                Occupant occupant = getOrCreateGroupChat(TokTvClient.this, connection, groupId).getOccupant(from);
                senderJid = occupant != null ? occupant.getJid() : null;
            } else if (XmppStringUtils.parseLocalpart(from).isEmpty()
                    || !TokTvEnvironment.getInstance(context).getXmppHost().equals(XmppStringUtils.parseDomain(from))) {
                return;
            }
            User user = null;
            if (senderJid != null) {
                // This user's own group messages come back from the room: they are stored already.
                if (XmppStringUtils.parseBareJid(senderJid).equals(XmppStringUtils.parseBareJid(localUser))) {
                    return;
                }
                try {
                    user = UserManager.getUserByJid(context, senderJid);
                } catch (Exception ex) {
                    Log.w(logTag, "message from an invalid jid " + senderJid, ex);
                    return;
                }
            }
            DelayInfo delay = message.getExtension("x", "jabber:x:delay");
            TimestampElement timestamp = message.getExtension("data", "tok:timestamp");
            Date date = timestamp != null && timestamp.getTimestamp() != null ? timestamp.getTimestamp()
                    : delay != null && delay.getStamp() != null ? delay.getStamp() : new Date();
            boolean silent = delay != null;
            String pid = message.getStanzaId();
            ChatMarkerDisplayed displayed = message.getExtension("displayed", "urn:xmpp:chat-markers:0");
            AttachmentElement attachment = message.getExtension("attachment", "toktv:protocol:attachments");
            AttachmentElement.AttachmentBase content = attachment != null ? attachment.getContent() : null;
            if (groupId != null && message.getSubject() != null && message.getBody() == null) {
                ChatManager2.updateGroupSubject(context, groupId, user, message.getSubject(), date);
            } else if (user == null) {
                Log.w(logTag, "message from an unknown sender " + from);
            } else if (displayed != null) {
                ChatManager2.markMessageDisplayed(context, groupId, user, date, displayed.getMessageId());
            } else if (content instanceof AttachmentElement.ImageAttachment) {
                AttachmentElement.ImageAttachment image = (AttachmentElement.ImageAttachment) content;
                ChatManager2.receivePictureMessage(context, pid, groupId, user, date, image.getSrc(), image.getUrl(),
                        image.getWidth(), image.getHeight(), image.getThumbnail(), silent);
            } else if (content instanceof AttachmentElement.AudioAttachment) {
                AttachmentElement.AudioAttachment audio = (AttachmentElement.AudioAttachment) content;
                ChatManager2.receiveAudioMessage(context, pid, groupId, user, date, audio.getSource(), audio.getType(),
                        audio.getLength(), silent);
            } else if (content instanceof AttachmentElement.SoundAttachment) {
                AttachmentElement.SoundAttachment sound = (AttachmentElement.SoundAttachment) content;
                ChatManager2.receiveSoundMessage(context, pid, groupId, user, date, sound.getIconUrl(), sound.getSoundUrl(),
                        sound.getName(), sound.getAuthor(), silent);
            } else if (message.getBody() != null) {
                ChatManager2.receiveTextMessage(context, pid, groupId, user, date, message.getBody(), silent);
            }
        }

        /** A call room's news from the server, handed to the conference manager: a claim, retract or return, else an invite. */
        private void onRoomEvent(RoomInfo room) {
            try {
                String host = room.getServer(), channel = room.getChannel();
                for (RoomInfo.Claim claim : room.getClaims()) {
                    ConferenceManager.onUserJoinedConference(UserManager.getUserByJid(context, claim.getFrom()), host, channel);
                }
                for (RoomInfo.Retract retract : room.getRetracts()) {
                    ConferenceManager.retractConference(context, host, channel);
                }
                for (RoomInfo.Return hangup : room.getReturns()) {
                    ConferenceManager.removeInvitedUser(context, UserManager.getUserByJid(context, hangup.getFrom()), host, channel);
                }
                if (room.getClaims().length + room.getRetracts().length + room.getReturns().length == 0 && room.getJanus() != null
                        && room.getTokens().length > 0 && !"true".equals(room.getClaimed())) {
                    RoomInfo.Janus janus = room.getJanus();
                    ConferenceManager.joinConference(context, UserManager.getUserByJid(context, room.getTokens()[0].getFrom()), host,
                            room.getPort(), room.getNode(), channel, janus.getToken(), "mix".equals(janus.getMode()), janus.getIceServers());
                }
            } catch (Exception ex) {
                Log.w(logTag, "unable to handle a room event", ex);
            }
        }

        @Override
        public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter, String reason,
                                       String password, Message message) {
            // Rooms hand on the inviter as an occupant of the room: then there is no user to name.
            User user = null;
            if (inviter != null && TokTvEnvironment.getInstance(context).getXmppHost().equals(XmppStringUtils.parseDomain(inviter))) {
                try {
                    user = UserManager.getUserByJid(context, inviter);
                } catch (Exception ex) {
                    Log.w(logTag, "invitation from an invalid jid " + inviter, ex);
                }
            }
            ChatManager2.joinGroupChatFromInvite(context, user, room.getRoom(), reason, null, null, password, new Date());
        }
    }

    /** Base of the operations written here: static, so javac gives them no outer-instance field. */
    abstract static class Operation extends QueuedOperation {
        final TokTvClient client;

        Operation(TokTvClient client) {
            client.super();
            this.client = client;
        }
    }

    static class ConnectOperation extends Operation {
        ConnectOperation(TokTvClient client) {
            super(client);
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
        }

        @Override
        public void cancel() {
        }
    }

    static class DisconnectOperation extends Operation {
        DisconnectOperation(TokTvClient client) {
            super(client);
        }

        @Override
        int connectionMode() {
            return CONNECT_NONE;
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            client.disconnect();
        }

        @Override
        public void cancel() {
        }
    }

    static class LoginOperation extends Operation {
        private final Account newAccount;
        private final Callback<Void, LoginException> callback;

        LoginOperation(TokTvClient client, Account newAccount, Callback<Void, LoginException> callback) {
            super(client);
            this.newAccount = newAccount;
            this.callback = callback;
        }

        @Override
        int connectionMode() {
            return CONNECT_NONE;
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            try {
                client.login(newAccount);
            } catch (LoginException ex) {
                Log.e(logTag, "login failed", ex);
                notifyFailure(client, callback, ex);
                return;
            }
            completeSuccess(client, callback);
        }

        @Override
        public void cancel() {
            notifyFailure(client, callback, new LoginException("operation cancelled", null, false));
        }
    }

    static class LogoutOperation extends Operation {
        private final Callback<Void, Exception> callback;

        LogoutOperation(TokTvClient client, Callback<Void, Exception> callback) {
            super(client);
            this.callback = callback;
        }

        @Override
        int connectionMode() {
            return CONNECT_NONE;
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            Exception error = null;
            String deviceToken = TokTv.getDeviceToken(client.context);
            if (client.isLoggedIn() && deviceToken != null) {
                try {
                    sendIqAndWait(client, connection, new RemoveTokenIq(deviceToken));
                } catch (Exception ex) {
                    error = ex;
                }
            }
            client.disconnect();
            client.account = null;
            client.currentUser = null;
            if (error != null) {
                notifyFailure(client, callback, error);
            } else {
                completeSuccess(client, callback);
            }
        }

        @Override
        public void cancel() {
            notifyFailure(client, callback, new Exception("operation cancelled"));
        }
    }

    /** Sends one IQ and hands the reply (or nothing, for Void callbacks) to the callback. */
    static class IqOperation extends Operation {
        final IQ request;
        final Callback callback;
        final boolean withReply;
        final int mode;

        IqOperation(TokTvClient client, IQ request, Callback callback, boolean withReply, int mode) {
            super(client);
            this.request = request;
            this.callback = callback;
            this.withReply = withReply;
            this.mode = mode;
        }

        @Override
        int connectionMode() {
            return mode;
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            IQ reply;
            try {
                reply = sendIqAndWait(client, connection, request);
            } catch (Exception ex) {
                Log.e(logTag, "request " + request.getChildElementNamespace() + " failed", ex);
                notifyFailure(client, callback, wrapError(ex));
                return;
            }
            if (withReply) {
                notifySuccess(client, callback, reply);
            } else {
                completeSuccess(client, callback);
            }
        }

        Exception wrapError(Exception ex) {
            return ex;
        }

        @Override
        public void cancel() {
            notifyFailure(client, callback, wrapError(new Exception("operation cancelled")));
        }
    }

    static class EmailRegistrationOperation extends IqOperation {
        EmailRegistrationOperation(TokTvClient client, IQ request, Callback callback) {
            super(client, request, callback, true, CONNECT_ANY);
        }

        @Override
        Exception wrapError(Exception ex) {
            return new RegistrationEmailException(ex);
        }
    }

    static class ExtRosterItemOperation extends IqOperation {
        ExtRosterItemOperation(TokTvClient client, String jid, Callback callback) {
            super(client, new ExtRosterGetIq(jid), callback, true, CONNECT_ACCOUNT);
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            ExtRosterItem item = null;
            try {
                IQ reply = sendIqAndWait(client, connection, request);
                List<ExtRosterItem> items = reply instanceof ExtRosterResultIq ? ((ExtRosterResultIq) reply).getItems() : null;
                if (items != null && !items.isEmpty()) {
                    item = items.get(0);
                }
            } catch (Exception ex) {
                Log.e(logTag, "unable to get extended roster item", ex);
                notifyFailure(client, callback, ex);
                return;
            }
            notifySuccess(client, callback, item);
        }
    }

    /**
     * After a change of friendship: the user's extended roster item, then the presence the roster
     * holds, which the user database takes only once the friendship is in place.
     */
    static class RefreshFriendOperation extends Operation {
        private final User user;

        RefreshFriendOperation(TokTvClient client, User user) {
            super(client);
            this.user = user;
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            try {
                IQ reply = sendIqAndWait(client, connection, new ExtRosterGetIq(user.getJid()));
                List<ExtRosterItem> items = reply instanceof ExtRosterResultIq ? ((ExtRosterResultIq) reply).getItems() : null;
                if (items != null && !items.isEmpty()) {
                    UserManager.onRosterItemChanged(client.context, items.get(0));
                }
                UserManager.setOnline(client.context, user, Roster.getInstanceFor(connection).getPresence(user.getJid()).isAvailable(), false);
            } catch (Exception ex) {
                Log.e(logTag, "unable to refresh friend " + user.getJid(), ex);
            }
        }

        @Override
        public void cancel() {
        }
    }

    /** Profile names sent as a get: the server only checks them, and answers what is wrong. */
    static class ValidateProfileOperation extends IqOperation {
        ValidateProfileOperation(TokTvClient client, IQ request, Callback callback) {
            super(client, request, callback, false, CONNECT_ACCOUNT);
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            ValidateProfileError[] errors;
            try {
                sendIqAndWait(client, connection, request);
                errors = new ValidateProfileError[0];
            } catch (XMPPException.XMPPErrorException ex) {
                errors = ProfileProviders.getErrors(ex.getXMPPError());
                if (errors.length == 0) {
                    notifyFailure(client, callback, ex);
                    return;
                }
            } catch (Exception ex) {
                notifyFailure(client, callback, ex);
                return;
            }
            notifySuccess(client, callback, errors);
        }
    }

    /** Saves names and avatar (vCard), then tells the friends through a vCard-update presence. */
    static class UploadProfileOperation extends Operation {
        private final String firstName;
        private final String lastName;
        private final String nickName;
        private final byte[] picture;
        private final Callback callback;

        UploadProfileOperation(TokTvClient client, String firstName, String lastName, String nickName, byte[] picture, Callback callback) {
            super(client);
            this.firstName = firstName;
            this.lastName = lastName;
            this.nickName = nickName;
            this.picture = picture;
            this.callback = callback;
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            try {
                sendIqAndWait(client, connection, new ProfileUpdate(firstName, lastName, nickName));
                VCardManager vCardManager = VCardManager.getInstanceFor(connection);
                VCard vCard;
                try {
                    vCard = vCardManager.loadVCard();
                } catch (XMPPException.XMPPErrorException ex) {
                    vCard = new VCard();
                }
                vCard.setFirstName(firstName);
                vCard.setLastName(lastName);
                vCard.setNickName(nickName);
                vCard.setAvatar(picture);
                vCardManager.saveVCard(vCard);
                Presence presence = new Presence(Presence.Type.available);
                presence.addExtension(new VCardUpdateExtension(picture != null ? StringUtils.encodeHex(sha1(picture)) : ""));
                connection.sendStanza(presence);
            } catch (Exception ex) {
                Log.e(logTag, "unable to upload profile", ex);
                notifyFailure(client, callback, ex);
                return;
            }
            completeSuccess(client, callback);
        }

        @Override
        public void cancel() {
            notifyFailure(client, callback, new Exception("operation cancelled"));
        }
    }

    private static byte[] sha1(byte[] data) throws Exception {
        return java.security.MessageDigest.getInstance("SHA-1").digest(data);
    }

    /** Sends the user's own addresses and those of the device contacts. */
    static class LogFriendsOperation extends Operation {
        LogFriendsOperation(TokTvClient client) {
            super(client);
        }

        @Override
        public void execute(XMPPTCPConnection connection) {
            List<String> friendEmails = new ArrayList<String>();
            List<String> friendPhones = new ArrayList<String>();
            readContacts(ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS, friendEmails);
            readContacts(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, friendPhones);
            String own = client.account != null ? client.account.username : null;
            String[] myEmails = own != null && own.contains("@") ? new String[]{own} : new String[0];
            try {
                sendIqAndWait(client, connection, new LogFriendsRequest(myEmails, new String[0],
                        friendEmails.toArray(new String[0]), friendPhones.toArray(new String[0])));
            } catch (Exception ex) {
                Log.e(logTag, "unable to log friends", ex);
            }
        }

        private void readContacts(android.net.Uri uri, String column, List<String> into) {
            try (Cursor cursor = client.context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    if (cursor.getString(0) != null) {
                        into.add(cursor.getString(0));
                    }
                }
            } catch (Exception ex) {
                Log.w(logTag, "unable to read contacts", ex);
            }
        }

        @Override
        public void cancel() {
        }
    }

    // ---------------------------------------------------------------- account

    public void registerWithEmail(String email, String firstName, String lastName,
                                  Callback<EmailRegistrationResult, RegistrationEmailException> callback) {
        enqueue(new EmailRegistrationOperation(this, new EmailRegistrationRequest(email, firstName, lastName), callback));
    }

    public void registerWithFacebook(String facebookToken, String privacy,
                                    Callback<FacebookRegistrationResult, Exception> callback) {
        enqueue(new IqOperation(this, new FacebookRegistrationRequest(facebookToken, privacy), callback, true, CONNECT_ANY));
    }

    public void registerWithAccessToken(String accessToken, Callback<AccessTokenResult, Exception> callback) {
        enqueue(new IqOperation(this, new AccessTokenRequest(accessToken), callback, true, CONNECT_ANY));
    }

    /** Password reset of the user. */
    public void resetPassword(User user, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new PasswordResetRequest(user, Locale.getDefault().getLanguage()), callback, false, CONNECT_ANY));
    }

    /** Changes the account's password. */
    public void changePassword(String newPassword, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$2(this, newPassword, callback));
    }

    /** Both callers hand in the privacy consent of a new registration, which is logged. */
    public void logRegistration(String privacy, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new LogEmailRegistrationRequest(privacy), callback, false, CONNECT_ANY));
    }

    public void registerDeviceToken(String deviceToken, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new AddTokenIq(deviceToken), callback, false, CONNECT_ACCOUNT));
    }

    public void validateProfile(String firstName, String lastName, String nickName,
                                Callback<ValidateProfileError[], Exception> callback) {
        IQ request = new ProfileUpdate(firstName, lastName, nickName);
        request.setType(IQ.Type.get);
        enqueue(new ValidateProfileOperation(this, request, callback));
    }

    public void uploadProfile(String firstName, String lastName, String nickName, byte[] picture,
                             Callback<Void, Exception> callback) {
        enqueue(new UploadProfileOperation(this, firstName, lastName, nickName, picture, callback));
    }

    /** Notification settings. */
    public void fetchNotificationSettings(Callback<SettingsResult, Exception> callback) {
        enqueue(new IqOperation(this, new SettingsRequest(), callback, true, CONNECT_ACCOUNT));
    }

    public void updateNotificationSettings(Map<String, Boolean> states, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new SettingsUpdate(states), callback, false, CONNECT_ACCOUNT));
    }

    /** Attachment upload token. */
    public void fetchUploadToken(Callback<TokenResponse, Exception> callback) {
        enqueue(new IqOperation(this, new TokenRequest(), callback, true, CONNECT_ACCOUNT));
    }

    /** Action log. */
    public void logAction(String actionType, Callback<LogActionResponse, Exception> callback) {
        enqueue(new IqOperation(this, new LogActionRequest(actionType), callback, true, CONNECT_ACCOUNT));
    }

    public void logAdvertising(LogAdvertisingRequest.Event event, String adId) {
        enqueue(new IqOperation(this, new LogAdvertisingRequest(event, adId), null, false, CONNECT_ACCOUNT));
    }

    // ---------------------------------------------------------------- friends

    /** Friend request. */
    public void sendFriendRequest(User user, Callback<Void, Exception> callback) {
        requestedFriends.add(user.getJid());
        enqueue(new TokTvClient$11(this, user, callback));
    }

    public void confirmUser(User user, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$13(this, user, callback));
    }

    public void rejectUser(User user, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$14(this, user, callback));
    }

    public void removeContact(User user, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$10(this, user, callback));
    }

    /** Search by hash. */
    public void searchByHash(String hash, Callback<SearchResult, Exception> callback) {
        enqueue(new IqOperation(this, new SearchByHashRequest(hash), callback, true, CONNECT_ACCOUNT));
    }

    /** Invite by email. */
    public void inviteByEmail(String email, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new SearchUserRequest(email), callback, false, CONNECT_ACCOUNT));
    }

    public void fetchExtRosterItem(String jid, Callback<ExtRosterItem, Exception> callback) {
        enqueue(new ExtRosterItemOperation(this, jid, callback));
    }

    // ---------------------------------------------------------------- group chats

    /** Creates a group chat with the subject; the callback gets the room JID. */
    public void createGroupChat(String subject, Callback<String, Exception> callback) {
        enqueue(new TokTvClient$15(this, callback, subject));
    }

    public void changeGroupSubject(String roomJid, String subject, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$20(this, roomJid, subject, callback));
    }

    public void inviteToGroup(User user, String roomJid, String reason, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$21(this, roomJid, user, reason, callback));
    }

    public void leaveGroup(String roomJid, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$22(this, callback, roomJid));
    }

    /** Bookmarks and joins a group chat. */
    public void bookmarkAndJoinGroup(String roomJid, String subject, String password, Date since, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$17(this, callback, roomJid, subject, password, since));
    }

    /** Joins a group chat. */
    public void joinGroup(String roomJid, String password, Date since, Callback<Void, Exception> callback) {
        enqueue(new TokTvClient$18(this, callback, roomJid, password, since));
    }

    public void fetchGroupMembersAsync(String roomJid, Callback<Collection<MUCUser>, Exception> callback) {
        enqueue(new TokTvClient$19(this, roomJid, callback));
    }

    // ---------------------------------------------------------------- messages

    public void sendPlainMessage(String pid, String to, boolean isGroup, String text, Callback<Void, Exception> callback) {
        sendMessage(pid, to, isGroup, text, null, callback);
    }

    public void sendPictureMessage(String pid, String to, boolean isGroup, String url, int width, int height,
                                  byte[] thumbnail, Callback<Void, Exception> callback) {
        sendMessage(pid, to, isGroup, null, new AttachmentElement(
                new AttachmentElement.ImageAttachment(url, null, width, height, thumbnail)), callback);
    }

    public void sendSoundMessage(String pid, String to, boolean isGroup, String name, String author, String iconUrl,
                                String soundUrl, Callback<Void, Exception> callback) {
        sendMessage(pid, to, isGroup, null, new AttachmentElement(
                new AttachmentElement.SoundAttachment(name, author, iconUrl, soundUrl)), callback);
    }

    public void sendAudioMessage(String pid, String to, boolean isGroup, String url, String type, long duration,
                                     Callback<Void, Exception> callback) {
        sendMessage(pid, to, isGroup, null, new AttachmentElement(
                new AttachmentElement.AudioAttachment(url, type, (int) duration)), callback);
    }

    /** Displayed marker for the message pid. */
    public void sendDisplayedMarker(String to, boolean isGroup, String pid, Callback<Void, Exception> callback) {
        sendMessage(null, to, isGroup, null, new ChatMarkerDisplayed(pid), callback);
    }

    private void sendMessage(String pid, String to, boolean isGroup, String text, ExtensionElement extension,
                             Callback<Void, Exception> callback) {
        // Private recipients come as a username (an e-mail address) or as a bare JID on the host;
        // the operation needs the JID.
        String target = isGroup || TokTvEnvironment.getInstance(context).getXmppHost().equals(XmppStringUtils.parseDomain(to)) ? to : UserManager.getUserByUsername(context, to).getJid();
        ExtensionElement[] extensions = extension != null ? new ExtensionElement[]{extension} : null;
        enqueue(new TokTvClient$24(this, isGroup, callback, target, pid, text, extensions));
    }

    // ---------------------------------------------------------------- calls and group photo

    public void inviteToRoom(User[] users, String node, String game, Callback<RoomResultIq, Exception> callback) {
        String inviter = currentUser != null ? currentUser.getJid() : null;
        enqueue(new IqOperation(this, new RoomInviteIq(inviter, users, node, game), callback, true, CONNECT_ACCOUNT));
    }

    /** Room claim. */
    public void claimRoom(User user, String node, String channel, String server, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new RoomClaimIq(user, node, channel, server), callback, false, CONNECT_ACCOUNT));
    }

    /** Room retract. */
    public void retractRoom(User user, String node, String channel, String server, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new RoomRetractIq(user, node, channel, server), callback, false, CONNECT_ACCOUNT));
    }

    /** Room return (hang up). */
    public void returnRoom(String node, String channel, String server, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new RoomReturnIq(node, channel, server), callback, false, CONNECT_ACCOUNT));
    }

    /** Plays a sound in the room. */
    public void playSound(String server, String channel, String url, Callback<Void, Exception> callback) {
        enqueue(new IqOperation(this, new RoomSoundRequest(server, channel, url), callback, false, CONNECT_ACCOUNT));
    }

    public void fetchGroupPhoto(String channel, MatchInfo match, Callback<GroupPhotoIq, Exception> callback) {
        enqueue(new IqOperation(this, new GroupPhotoRequestIq(channel, match), callback, true, CONNECT_ACCOUNT));
    }

    // ---------------------------------------------------------------- helpers for the operations

    static void completeSuccess(TokTvClient client, Callback callback) {
        notifySuccess(client, callback, null);
    }

    @SuppressWarnings("unchecked")
    static void notifySuccess(TokTvClient client, final Callback callback, final Object result) {
        if (callback != null) {
            mainHandler.post(() -> callback.onSuccess(result));
        }
    }

    @SuppressWarnings("unchecked")
    static void notifyFailure(TokTvClient client, final Callback callback, final Exception error) {
        if (callback != null) {
            mainHandler.post(() -> callback.onError(error));
        }
    }

    /** Failure with no error to hand on. */
    static void failEmpty(TokTvClient client, Callback callback) {
        notifyFailure(client, callback, null);
    }

    static IQ sendIqAndWait(TokTvClient client, XMPPConnection connection, IQ request)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    static MultiUserChat getOrCreateGroupChat(TokTvClient client, XMPPConnection connection, String roomJid) {
        synchronized (client.groupChats) {
            MultiUserChat groupChat = client.groupChats.get(roomJid);
            if (groupChat == null) {
                groupChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
                client.groupChats.put(roomJid, groupChat);
            }
            return groupChat;
        }
    }

    static void bookmarkAndJoinGroupChat(TokTvClient client, XMPPConnection connection, User user, MultiUserChat groupChat,
                                         String name, String password, Date since) throws XMPPException, SmackException {
        BookmarkManager.getBookmarkManager(connection).addBookmarkedConference(name, groupChat.getRoom(), true,
                user.getNickname(), password);
        joinGroupChat(client, user, groupChat, password, since);
    }

    /** Joins the room unless already in it, asking for the history since the date. */
    static void joinGroupChat(TokTvClient client, User user, MultiUserChat groupChat, String password, Date since)
            throws XMPPException, SmackException {
        if (!groupChat.isJoined()) {
            DiscussionHistory history = new DiscussionHistory();
            if (since != null) {
                history.setSince(since);
            }
            groupChat.join(user.getNickname(), password, history, SmackConfiguration.getDefaultPacketReplyTimeout());
        }
    }

    /** Owners and admins are ADMIN, members MEMBER. */
    static Collection<MUCUser> loadGroupMembers(TokTvClient client, XMPPConnection connection, String roomJid) throws Exception {
        Map<String, MUCUser> users = new LinkedHashMap<String, MUCUser>();
        for (String affiliation : new String[]{"owner", "admin", "member"}) {
            IQ reply = sendIqAndWait(client, connection, new MucAdminQuery(roomJid, affiliation));
            for (MUCItem item : ((MUCAdmin) reply).getItems()) {
                String jid = XmppStringUtils.parseBareJid(item.getJid());
                if (!users.containsKey(jid)) {
                    MUCUser.Role role = "member".equals(affiliation) ? MUCUser.Role.MEMBER : MUCUser.Role.ADMIN;
                    users.put(jid, new MUCUser(UserManager.getUserByJid(client.context, jid), role));
                }
            }
        }
        return users.values();
    }

    /** Escapes a username into a JID local part (XEP-0106). */
    public static String encodeJid(String username) {
        return XmppStringUtils.escapeLocalpart(username);
    }

    public static String decodeJid(String localPart) {
        return XmppStringUtils.unescapeLocalpart(localPart);
    }

}
