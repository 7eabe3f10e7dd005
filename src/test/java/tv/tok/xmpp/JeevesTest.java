package tv.tok.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.extroster.ExtRosterGetIq;
import tv.tok.xmpp.extroster.ExtRosterResultIq;
import tv.tok.xmpp.extroster.ExtRosterResultProvider;
import tv.tok.xmpp.extroster.ExtRosterUser;
import tv.tok.xmpp.registrationemail.EmailRegistrationProvider;
import tv.tok.xmpp.registrationemail.EmailRegistrationRequest;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.room.RoomEvent;
import tv.tok.xmpp.room.RoomEventProvider;
import tv.tok.xmpp.room.RoomInfo;
import tv.tok.xmpp.room.RoomInviteIq;
import tv.tok.xmpp.room.RoomQueryIq;
import tv.tok.xmpp.room.RoomQueryProvider;
import tv.tok.xmpp.room.RoomResultIq;
import tv.tok.xmpp.settings.SettingsProvider;
import tv.tok.xmpp.settings.SettingsRequest;
import tv.tok.xmpp.settings.SettingsResult;
import tv.tok.xmpp.settings.SettingsUpdate;

/**
 * The SDK's custom IQs and their providers against the XMPP stand-in (stubs/prosody, started by
 * stubs/start.sh), at the host and Jeeves component that the SDK's environment names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JeevesTest {

    private final List<XMPPTCPConnection> connections = new ArrayList<>();
    private XMPPTCPConnection anonymous;

    @Before
    public void setUp() throws Exception {
        TokTvConfig.appContext = RuntimeEnvironment.getApplication();
        EmailRegistrationProvider.register();
        ExtRosterResultProvider.register();
        SettingsProvider.register();
        RoomQueryProvider.register();
        RoomEventProvider.register();
        anonymous = connect(null, null);
    }

    @After
    public void tearDown() {
        for (XMPPTCPConnection connection : connections) {
            connection.disconnect();
        }
    }

    private XMPPTCPConnection connect(String localPart, String password) throws Exception {
        TokTvEnvironment env = TokTvEnvironment.getInstance(TokTvConfig.appContext);
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setServiceName(env.getXmppHost()).setHost(env.getXmppHost()).setPort(env.getXmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        if (localPart != null) {
            builder.setUsernameAndPassword(localPart, password);
        }
        XMPPTCPConnection connection = new XMPPTCPConnection(builder.build());
        connections.add(connection);
        connection.connect();
        if (localPart != null) {
            connection.login();
        } else {
            connection.loginAnonymously();
        }
        return connection;
    }

    private static IQ send(XMPPTCPConnection connection, IQ request) throws Exception {
        return connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }

    private EmailRegistrationResult register(String email) throws Exception {
        return (EmailRegistrationResult) send(anonymous, new EmailRegistrationRequest(email, "Ann", null));
    }

    private XMPPTCPConnection login(EmailRegistrationResult account) throws Exception {
        return connect(XmppStringUtils.parseLocalpart(account.getJid()), account.getPassword());
    }

    private static String newEmail() {
        return UUID.randomUUID() + "@example.com";
    }

    @Test
    public void emailRegistrationGivesAnAccountToLogInWithAndRefusesTheSameEmailAgain() throws Exception {
        String email = newEmail();
        EmailRegistrationResult account = register(email);

        assertEquals(XmppStringUtils.escapeLocalpart(email) + "@127.0.0.1", account.getJid());
        assertTrue(login(account).isAuthenticated());
        try {
            register(email);
            fail("registered twice");
        } catch (XMPPException.XMPPErrorException e) {
            assertTrue(new RegistrationEmailException(e).isConflict());
        }
    }

    @Test
    public void friendIsInTheExtendedRosterOnceBothSubscribed() throws Exception {
        EmailRegistrationResult ann = register(newEmail());
        EmailRegistrationResult bob = register(newEmail());
        XMPPTCPConnection annConnection = login(ann);
        XMPPTCPConnection bobConnection = login(bob);
        // A request and an approval each way make friends.
        for (Presence.Type type : new Presence.Type[]{Presence.Type.subscribe, Presence.Type.subscribed}) {
            Presence toBob = new Presence(type);
            toBob.setTo(bob.getJid());
            annConnection.sendStanza(toBob);
            Presence toAnn = new Presence(type);
            toAnn.setTo(ann.getJid());
            bobConnection.sendStanza(toAnn);
        }

        ExtRosterUser friend = null;
        for (int i = 0; i < 50 && (friend == null || friend.getFriendStatus() != ExtRosterUser.FriendStatus.BOTH); i++) {
            Thread.sleep(100);
            List<?> items = ((ExtRosterResultIq) send(annConnection, new ExtRosterGetIq(bob.getJid()))).getItems();
            friend = items.isEmpty() ? null : (ExtRosterUser) items.get(0);
        }
        assertNotNull(friend);
        assertEquals(bob.getJid(), friend.getJid());
        assertEquals(ExtRosterUser.FriendStatus.BOTH, friend.getFriendStatus());
        assertEquals("Ann", friend.getFirstName());
    }

    @Test
    public void notificationSettingsKeepWhatWasSaved() throws Exception {
        XMPPTCPConnection connection = login(register(newEmail()));

        send(connection, new SettingsUpdate(Collections.singletonMap("chat", false)));
        SettingsResult result = (SettingsResult) send(connection, new SettingsRequest());

        assertTrue(result.getEntries().length > 1);
        for (SettingsResult.Entry entry : result.getEntries()) {
            assertEquals(entry.getId(), !"chat".equals(entry.getId()), entry.getActive());
        }
    }

    @Test
    public void roomInviteReachesTheInvitee() throws Exception {
        EmailRegistrationResult ann = register(newEmail());
        EmailRegistrationResult bob = register(newEmail());
        XMPPTCPConnection annConnection = login(ann);
        XMPPTCPConnection bobConnection = login(bob);
        PacketCollector events = bobConnection.createPacketCollector(
                new StanzaExtensionFilter("event", "toktv:protocol:room#tokens"));

        User invitee = UserManager.getUserByJid(TokTvConfig.appContext, bob.getJid());
        RoomInviteIq invite = new RoomInviteIq(ann.getJid(), new User[]{invitee}, "match", null);
        RoomInfo room = ((RoomResultIq) send(annConnection, invite)).getRooms()[0];
        Message message = events.nextResult(5000);

        assertNotNull(message);
        RoomInfo seen = ((RoomEvent) message.getExtension("event", "toktv:protocol:room#tokens")).getRoom();
        assertEquals("owner", room.getRole());
        assertEquals("guest", seen.getRole());
        assertEquals(room.getChannel(), seen.getChannel());
        assertEquals(ann.getJid(), seen.getTokens()[0].getFrom());
        assertFalse(seen.getJanus().getToken().equals(room.getJanus().getToken()));
        RoomInfo[] pending = ((RoomResultIq) send(bobConnection, new RoomQueryIq())).getRooms();
        assertEquals(room.getChannel(), pending[0].getChannel());
    }
}
