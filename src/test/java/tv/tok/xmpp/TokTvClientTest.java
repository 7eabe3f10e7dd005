package tv.tok.xmpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.TokTvEnvironment;
import tv.tok.ads.Ad;
import tv.tok.ads.AdRequest;
import tv.tok.ads.AdsManagerTest;
import tv.tok.analytics.GaEventHit;
import tv.tok.analytics.GaTracker;
import tv.tok.audio.SoundManifest;
import tv.tok.groupphoto.GroupPhotoManager;
import tv.tok.onboarding.ActionLogger;
import tv.tok.queue.UserActionQueue;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.VideoAdView;
import tv.tok.xmpp.devicetoken.RemoveTokenIq;
import tv.tok.xmpp.hashsearch.SearchResult;
import tv.tok.xmpp.loginmessage.LoginMessageProvider;
import tv.tok.xmpp.loginmessage.LoginMessageResponse;
import tv.tok.xmpp.profile.ValidateProfileError;
import tv.tok.xmpp.registrationaccesstoken.AccessTokenResult;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.settings.SettingsResult;
import tv.tok.xmpp.vcardupdate.VCardUpdateExtension;

/**
 * TokTvClient against the XMPP stand-in (stubs/prosody, started by stubs/start.sh): sign-in through
 * Session, friendship and presence, profile validation and notification settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TokTvClientTest {

    private Context context;
    private TokTvClient client;
    private XMPPTCPConnection friend;
    private User befriended;
    /** The requests that the connections opened in a test send, each with the type of the server's answer. */
    private final List<String> answered = new CopyOnWriteArrayList<>();
    private final ConnectionCreationListener watcher = connection -> {
        Map<String, String> asked = new ConcurrentHashMap<>();
        connection.addPacketSendingListener(stanza -> asked.put(stanza.getStanzaId(), ((IQ) stanza).getChildElementXML().toString()), StanzaTypeFilter.IQ);
        connection.addAsyncStanzaListener(stanza -> {
            String request = asked.remove(stanza.getStanzaId());
            if (request != null) {
                answered.add(request + " " + ((IQ) stanza).getType());
            }
        }, StanzaTypeFilter.IQ);
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TokTvConfig.appContext = context;
        // As TokTv.onApplicationCreate does: a new friend goes into the recent list, which a
        // user-database task saves; without it the task fails and ends UserManager's queue.
        RecentListManager.init(context);
        client = new TokTvClient(context);
        TokTvClient.setInstance(client);
        XMPPConnectionRegistry.addConnectionCreationListener(watcher);
    }

    @After
    public void tearDown() throws Exception {
        XMPPConnectionRegistry.removeConnectionCreationListener(watcher);
        if (friend != null) {
            friend.disconnect();
            // the SDK saves a friend going offline within the test: a save after it would land in the next test's sandbox
            waitFor(() -> befriended == null || !befriended.isOnline() || !User.FriendStatus.BOTH.equals(befriended.getFriendStatus()));
        }
        Session.logout(context);
    }

    /** Runs the main looper until the callback answers; returns the result or throws the error. */
    private static <T> T await(java.util.function.Consumer<TokTvClient.Callback<T, Exception>> call) throws Exception {
        final Object[] outcome = new Object[3];
        call.accept(new TokTvClient.Callback<T, Exception>() {
            @Override
            public void onSuccess(T result) {
                outcome[0] = result;
                outcome[2] = Boolean.TRUE;
            }

            @Override
            public void onError(Exception error) {
                outcome[1] = error != null ? error : new Exception("failed");
                outcome[2] = Boolean.TRUE;
            }
        });
        waitFor(() -> outcome[2] != null);
        if (outcome[1] != null) {
            throw (Exception) outcome[1];
        }
        @SuppressWarnings("unchecked") T result = (T) outcome[0];
        return result;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Generous, for machines under load.
        long end = System.currentTimeMillis() + 45000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main looper's clock keeps pace, so delayed callbacks come as on a device.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private EmailRegistrationResult register() throws Exception {
        String email = UUID.randomUUID() + "@example.com";
        return await(cb -> client.registerWithEmail(email, "Ann", null, (TokTvClient.Callback) cb));
    }

    public static String username(EmailRegistrationResult account) {
        return TokTvClient.decodeJid(XmppStringUtils.parseLocalpart(account.getJid()));
    }

    private boolean login(String username, String password) throws Exception {
        return login(context, username, password);
    }

    /** Logs in through Session; returns true on success, false on wrong credentials. */
    public static boolean login(Context context, String username, String password) throws Exception {
        final Boolean[] outcome = new Boolean[1];
        Session.login(context, new Account(username, password, "email", true, true), new Session.LoginCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = Boolean.TRUE;
            }

            @Override
            public void onError(Exception error) {
                throw new AssertionError(error);
            }

            @Override
            public void onWrongCredentials() {
                outcome[0] = Boolean.FALSE;
            }
        });
        waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void registeredUserLogsInWithSessionAccountUserAndLoginMessage() throws Exception {
        EmailRegistrationResult account = register();
        TokTvConfig.groupChatEnabled = false;
        TokTvConfig.notificationsEnabled = false;
        TokTvConfig.geolocationServerUrl = null;

        assertTrue(login(username(account), account.getPassword()));

        assertEquals(username(account), Session.getSession().username);
        assertEquals(account.getJid(), Session.getCurrentUser().getJid());
        // The login message's group-chat and notification-settings switches, geolocation address, group
        // photos' background and analytics dimensions, where the SDK reads them.
        waitFor(() -> TokTvConfig.groupChatEnabled);
        assertTrue(TokTvConfig.notificationsEnabled);
        assertTrue(TokTvConfig.geolocationServerUrl.endsWith("/geolocation"));
        waitFor(() -> GroupPhotoManager.loadBackground(context, 100) != null);
        GaTracker.initialize(context);
        GaEventHit hit = new GaEventHit("App", "Test");
        GaTracker.getInstance().trackEvent(hit);
        assertTrue(hit.toJson().toString().contains("{\"index\":1,\"value\":\"email\"}"));
    }

    /** A config entry with a child, here in another namespace, ends neither the config nor the reply. */
    @Test
    public void loginMessageConfigEntryWithAChildKeepsTheLaterEntriesAndSections() throws Exception {
        LoginMessageResponse reply = (LoginMessageResponse) new LoginMessageProvider().parse(PacketParserUtils.getParserFor(
                "<query xmlns='toktv:protocol:login#message'><config>"
                + "<acr value='on' serverURL='http://127.0.0.1:8090/acr'><extra xmlns='urn:example:extra'/></acr>"
                + "<groupchat value='on'/></config>"
                + "<audio codec='speex'/><groupphoto backgroundUrl='http://127.0.0.1:8090/img/bg.png'/></query>"));

        assertTrue(reply.getConfig().getAcrEnabled());
        assertEquals("http://127.0.0.1:8090/acr", reply.getConfig().getAcrServerUrl());
        assertTrue("groupchat after the entry with a child", reply.getConfig().getGroupchatEnabled());
        assertEquals("speex", reply.getAudio().getCodec());
        assertEquals("http://127.0.0.1:8090/img/bg.png", reply.getGroupPhoto().getBackgroundUrl());
    }

    /**
     * A background change pushed during the session, here by another user, reaches the group photos' listener,
     * which vibrates as the server asks.
     */
    @Test
    public void pushedGroupPhotoBackgroundReachesTheListenerVibratingAsTheServerAsks() throws Exception {
        EmailRegistrationResult other = register();
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));
        waitFor(() -> GroupPhotoManager.loadBackground(context, 100) != null);
        final boolean[] told = new boolean[2];
        GroupPhotoManager.BackgroundListener listener = (enabled, path, vibrate) -> {
            told[1] = vibrate;
            told[0] = enabled;
        };
        GroupPhotoManager.addListener(listener);
        try {
            friend = AcceptingFriend.connect(context, other);
            Message push = new Message(account.getJid());
            push.addExtension(new ExtensionElement() {
                public String getElementName() {
                    return "groupphoto";
                }

                public String getNamespace() {
                    return "toktv:protocol:groupphoto#background";
                }

                public CharSequence toXML() {
                    return "<groupphoto xmlns='toktv:protocol:groupphoto#background' backgroundUrl='http://127.0.0.1:8090/img/"
                            + UUID.randomUUID() + ".png' preview='true' previewVibrate='true'/>";
                }
            });
            friend.sendStanza(push);

            waitFor(() -> told[0]);
            assertTrue("the listener is told to vibrate", told[1]);
        } finally {
            GroupPhotoManager.removeListener(listener);
        }
    }

    /** The host's identities as TokTv.setUserIdentity and clearUserIdentity hand them to the engine. */
    @Test
    public void facebookAndEmailIdentitiesSignInAndOut() throws Exception {
        final int[] succeeded = new int[1];
        TokTvEngine.LoginListener listener = new TokTvEngine.LoginListener() {
            @Override
            public void onLoginSucceeded() {
                succeeded[0]++;
            }
        };
        TokTvEngine.getInstance().addListener(listener);
        try {
            for (String service : new String[]{"facebook", "email"}) {
                String token = "facebook".equals(service) ? "fb-" + UUID.randomUUID() : UUID.randomUUID() + "@example.com";
                final int before = succeeded[0];

                TokTvEngine.getInstance().startLogin(service, token, "Ann", null);
                waitFor(() -> succeeded[0] > before);
                assertEquals(service, Session.getSession().provider);
                TokTvEngine.getInstance().logoutUser(service);

                assertEquals(null, Session.getSession());
            }
        } finally {
            TokTvEngine.getInstance().removeListener(listener);
        }
    }

    /** A sign-out while the engine still signs in holds: the next identity signs in, not the one that left. */
    @Test
    public void signOutDuringASignInHoldsAndTheNextIdentitySignsIn() throws Exception {
        String token = "token-" + UUID.randomUUID();
        AccessTokenResult next = await(cb -> client.registerWithAccessToken(token, (TokTvClient.Callback) cb));
        final boolean[] succeeded = {false};
        TokTvEngine.LoginListener listener = new TokTvEngine.LoginListener() {
            @Override
            public void onLoginSucceeded() {
                succeeded[0] = true;
            }
        };
        TokTvEngine.getInstance().addListener(listener);
        try {
            TokTvEngine.getInstance().startLogin("access_token", "token-" + UUID.randomUUID(), null, null);
            TokTvEngine.getInstance().logoutUser("access_token");
            TokTvEngine.getInstance().startLogin("access_token", token, null, null);
            waitFor(() -> succeeded[0]);
            assertEquals(next.getJid(), Session.getCurrentUser().getJid());
        } finally {
            TokTvEngine.getInstance().removeListener(listener);
        }
    }

    @Test
    public void wrongPasswordIsToldAsWrongCredentials() throws Exception {
        EmailRegistrationResult account = register();

        assertEquals(false, login(username(account), account.getPassword() + "x"));
        assertEquals(null, Session.getSession());
    }

    /** Logs in a new user and makes other, online on its own connection, an accepted friend. */
    private User befriend(EmailRegistrationResult other) throws Exception {
        EmailRegistrationResult me = register();
        assertTrue(login(username(me), me.getPassword()));
        friend = AcceptingFriend.connect(context, other);
        User friendUser = UserManager.getUserByJid(context, other.getJid());
        befriended = friendUser;

        await(cb -> client.sendFriendRequest(friendUser, (TokTvClient.Callback) cb));

        waitFor(() -> User.FriendStatus.BOTH.equals(friendUser.getFriendStatus()) && friendUser.isOnline());
        return friendUser;
    }

    @Test
    public void friendRequestAcceptedMakesAFriendOnlineUntilItLeaves() throws Exception {
        User friendUser = befriend(register());

        friend.disconnect();

        waitFor(() -> !friendUser.isOnline());
        assertEquals(User.FriendStatus.BOTH, friendUser.getFriendStatus());
    }

    /** Requests from others go to the SDK's action handler: Ann's is accepted, Bob's rejected. */
    @Test
    public void friendRequestsAreAcceptedOrRejectedThroughTheActionQueue() throws Exception {
        EmailRegistrationResult ann = register();
        EmailRegistrationResult bob = register();
        EmailRegistrationResult me = register();
        assertTrue(login(username(me), me.getPassword()));
        User annUser = UserManager.getUserByJid(context, ann.getJid());
        final int[] handled = new int[1];
        UserActionQueue.ActionHandler handler = (user, callback) -> {
            handled[0]++;
            if (user.equals(annUser)) {
                callback.onConfirmed();
            } else {
                callback.onCancelled();
            }
        };
        UserActionQueue.addListener(context, handler);
        XMPPTCPConnection bobConnection = AcceptingFriend.connect(context, bob);
        final boolean[] declined = new boolean[1];
        bobConnection.addAsyncStanzaListener(stanza -> declined[0] |= ((Presence) stanza).getType() == Presence.Type.unsubscribed,
                StanzaTypeFilter.PRESENCE);
        friend = AcceptingFriend.connect(context, ann);
        try {
            for (XMPPTCPConnection requester : new XMPPTCPConnection[]{friend, bobConnection}) {
                Presence request = new Presence(Presence.Type.subscribe);
                request.setTo(me.getJid());
                requester.sendStanza(request);
            }

            waitFor(() -> handled[0] >= 2 && User.FriendStatus.BOTH.equals(annUser.getFriendStatus()) && annUser.isOnline());
            // The user database may hold Bob's request again meanwhile: a refresh started before the
            // rejection can end after it.
            waitFor(() -> declined[0]);
        } finally {
            UserActionQueue.removeListener(handler);
            bobConnection.disconnect();
        }
    }

    @Test
    public void removedFriendIsNoFriendOnEitherSide() throws Exception {
        User friendUser = befriend(register());

        await(cb -> client.removeContact(friendUser, (TokTvClient.Callback) cb));

        assertEquals(User.FriendStatus.NONE, friendUser.getFriendStatus());
        RosterEntry entry = Roster.getInstanceFor(friend).getEntry(Session.getCurrentUser().getJid());
        waitFor(() -> entry.getType() == RosterPacket.ItemType.none);
    }

    @Test
    public void profileUploadIsSeenByTheFriend() throws Exception {
        befriend(register());
        String me = Session.getCurrentUser().getJid();
        final boolean[] told = new boolean[1];
        friend.addAsyncStanzaListener(stanza -> told[0] |= me.equals(XmppStringUtils.parseBareJid(stanza.getFrom())),
                new StanzaExtensionFilter("x", "vcard-temp:x:update"));

        await(cb -> client.uploadProfile("Zoe", "Smith", "zoe" + System.nanoTime(), new byte[]{1, 2, 3}, (TokTvClient.Callback) cb));

        waitFor(() -> told[0]);
        VCard vCard = VCardManager.getInstanceFor(friend).loadVCard(me);
        assertEquals("Zoe", vCard.getFirstName());
        assertEquals(3, vCard.getAvatar().length);
    }

    /** A picture whose EXIF stamp cannot be rewritten (not a JPEG) still goes up as the user's avatar. */
    @Test
    public void profilePictureThatIsNoJpegIsSeenByTheFriend() throws Exception {
        befriend(register());
        UserManager.initPictureCache(context);  // as TokTv.onApplicationCreate does: the own picture is kept there
        User me = Session.getCurrentUser();

        await(cb -> UserManager.uploadProfile(context, "Zoe", "Smith", "zoe" + System.nanoTime(), new byte[]{1, 2, 3}, (TokTvClient.Callback) cb));

        assertArrayEquals("the friend sees the uploaded picture", new byte[]{1, 2, 3}, VCardManager.getInstanceFor(friend).loadVCard(me.getJid()).getAvatar());
        waitFor(() -> me.getPicturePath() != null);
    }

    @Test
    public void profileValidationAnswersWhatIsMissing() throws Exception {
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));

        ValidateProfileError[] errors = await(cb -> client.validateProfile("", "", "", (TokTvClient.Callback) cb));

        assertEquals(ValidateProfileError.Type.REQUIRED, errors[0].getType());
    }

    @Test
    public void notificationSettingsAreSaved() throws Exception {
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));
        SettingsResult before = await(cb -> client.fetchNotificationSettings((TokTvClient.Callback) cb));
        SettingsResult.Entry entry = before.getEntries()[0];
        Map<String, Boolean> change = new HashMap<>();
        change.put(entry.getId(), !entry.getActive());

        await(cb -> client.updateNotificationSettings(change, (TokTvClient.Callback) cb));

        SettingsResult after = await(cb -> client.fetchNotificationSettings((TokTvClient.Callback) cb));
        assertEquals(!entry.getActive(), after.getEntries()[0].getActive());
    }

    @Test
    public void friendsProfileUpdateIsSeen() throws Exception {
        User friendUser = befriend(register());
        VCard vCard = new VCard();
        vCard.setFirstName("Yan");
        VCardManager.getInstanceFor(friend).saveVCard(vCard);
        Presence update = new Presence(Presence.Type.available);
        update.addExtension(new VCardUpdateExtension(""));

        friend.sendStanza(update);

        waitFor(() -> "Yan".equals(friendUser.getFirstName()));
    }

    @Test
    public void loginLoadsTheSoundCarousel() throws Exception {
        final SoundManifest.SoundInfo[][] published = new SoundManifest.SoundInfo[1][];
        SoundManifest.Listener listener = sounds -> published[0] = sounds;
        SoundManifest.addListener(listener);
        published[0] = null;
        EmailRegistrationResult account = register();
        try {
            assertTrue(login(username(account), account.getPassword()));

            waitFor(() -> published[0] != null);
        } finally {
            SoundManifest.removeListener(listener);
        }
        assertEquals("Goal", published[0][0].alias);
        assertTrue(published[0][0].file.length() > 0);
    }

    @Test
    public void changedPasswordHoldsAfterRemoteLogout() throws Exception {
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));
        final boolean[] done = new boolean[2];

        Session.updatePassword(context, "changed1", false, true, new Session.PasswordCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(Exception error) {
                throw new AssertionError(error);
            }
        });
        waitFor(() -> done[0]);
        Session.logoutRemote(context, () -> done[1] = true);
        waitFor(() -> done[1]);

        assertEquals(null, Session.getSession());
        assertEquals(false, login(username(account), account.getPassword()));
        assertTrue(login(username(account), "changed1"));
    }

    @Test
    public void passwordResetIsTakenForAnAccountAndRefusedForNone() throws Exception {
        EmailRegistrationResult account = register();

        await(cb -> client.resetPassword(UserManager.getUserByUsername(context, username(account)), (TokTvClient.Callback) cb));

        try {
            await(cb -> client.resetPassword(UserManager.getUserByUsername(context, "nobody@example.com"), (TokTvClient.Callback) cb));
            fail("reset for no account");
        } catch (XMPPException.XMPPErrorException expected) {
            assertEquals(XMPPError.Condition.item_not_found, expected.getXMPPError().getCondition());
        }
    }

    /** Device token add (logged in) and the privacy consent log (before a login). */
    @Test
    public void deviceTokenAndPrivacyConsentAreTaken() throws Exception {
        await(cb -> client.logRegistration("accepted", (TokTvClient.Callback) cb));
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));

        await(cb -> client.registerDeviceToken("token1", (TokTvClient.Callback) cb));
    }

    @Test
    public void remoteLogoutRemovesTheDeviceTokenThatSignInAdded() throws Exception {
        EmailRegistrationResult account = register();
        String token = "token-" + UUID.randomUUID();
        TokTv.setDeviceToken(context, token);
        assertTrue(login(username(account), account.getPassword()));
        final boolean[] done = new boolean[1];

        Session.logoutRemote(context, () -> done[0] = true);

        waitFor(() -> done[0]);
        // The server holds the token no more: removing it again is refused.
        friend = AcceptingFriend.connect(context, account);
        try {
            friend.createPacketCollectorAndSend(new RemoveTokenIq(token)).nextResultOrThrow();
            fail("the token was still held");
        } catch (XMPPException.XMPPErrorException expected) {
            assertEquals(XMPPError.Condition.item_not_found, expected.getXMPPError().getCondition());
        }
    }

    @Test
    public void searchByHashFindsTheUserAndInviteByEmailIsTaken() throws Exception {
        EmailRegistrationResult other = register();
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));

        SearchResult found = await(cb -> client.searchByHash(username(other), (TokTvClient.Callback) cb));
        await(cb -> client.inviteByEmail("friend@example.com", (TokTvClient.Callback) cb));

        assertEquals(username(other), found.getEmail());
    }

    /** A click on the overlay's video ad is logged for the signed-in user. */
    @Test
    public void videoAdClickIsLogged() throws Exception {
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));
        AdRequest request = AdsManagerTest.requestVideoAd(UUID.randomUUID().toString());
        VideoAdView view = new VideoAdView(context);
        view.bind(request, (Ad.VideoAd) request.getAd(), null);

        view.findViewById(R.id.toktv_video).performClick();

        waitFor(() -> answered.contains("<query xmlns='toktv:protocol:log#advertising#videoclickthru'><ad id='" + request.getAdId() + "'/></query> result"));
    }

    /** Once the contacts may be read, the user's own address is logged with the contacts'. */
    @Test
    public void friendsAreLoggedWhenTheServicesStart() throws Exception {
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));

        client.logFriends();

        waitFor(() -> answered.contains("<query xmlns='toktv:protocol:log#friends'><me email='" + username(account) + "'/></query> result"));
    }

    @Test
    public void actionLogIsNotRepeatedBeforeTheServersExpiry() throws Exception {
        EmailRegistrationResult account = register();
        assertTrue(login(username(account), account.getPassword()));
        String key = "logActions." + TokTvEnvironment.getInstance(context).getEnvironmentName() + ".chatview";

        ActionLogger.logAction(context, ActionLogger.Type.CHAT_ENTER);

        waitFor(() -> TokTvConfig.getPrefs(context).getLong(key, 0) > System.currentTimeMillis());
    }
}
