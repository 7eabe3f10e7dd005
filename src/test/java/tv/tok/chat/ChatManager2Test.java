package tv.tok.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.IoUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.TokTvClientTest;
import tv.tok.xmpp.attachment.AttachmentElement;
import tv.tok.xmpp.chatmarkers.ChatMarkerDisplayed;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;

/**
 * Chats between a user signed in through the SDK (Session, TokTvClient, ChatManager2) and a second
 * user on a plain Smack connection, against the stand-ins (stubs/start.sh: prosody and the HTTP
 * server that keeps uploads).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ChatManager2Test.MediaScanner.class)
public class ChatManager2Test {

    private Context context;
    private TokTvClient client;
    private XMPPTCPConnection other;
    private User otherUser;
    private EmailRegistrationResult me;
    private final LinkedBlockingQueue<Message> otherInbox = new LinkedBlockingQueue<>();
    private final List<Chat> changed = Collections.synchronizedList(new ArrayList<Chat>());
    private final ChatManager2.ChatObserver observer = changed::add;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TokTvConfig.appContext = context;
        client = new TokTvClient(context);
        TokTvClient.setInstance(client);
        tv.tok.recent.RecentListManager.init(context);
        EmailRegistrationResult otherAccount = register();
        me = register();
        assertTrue(login(me));
        TokTvEnvironment env = TokTvEnvironment.getInstance(context);
        other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(env.getXmppHost()).setHost(env.getXmppHost()).setPort(env.getXmppPort())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(XmppStringUtils.parseLocalpart(otherAccount.getJid()), otherAccount.getPassword()).build());
        // In order of arrival: Smack runs asynchronous listeners in parallel.
        other.addSyncStanzaListener(stanza -> otherInbox.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        other.connect();
        other.login();
        otherUser = UserManager.getUserByJid(context, otherAccount.getJid());
        ChatManager2.addChatObserver(observer);
    }

    @After
    public void tearDown() {
        ChatManager2.removeChatObserver(observer);
        if (other != null) {
            other.disconnect();
        }
        Session.logout(context);
        // The user dismisses the message notification, so its count starts again in the next test.
        tv.tok.sysnotification.SystemNotification.onNotificationDeleted(new android.content.Intent().putExtra("notificationType", tv.tok.sysnotification.SystemNotification.Type.MESSAGE.ordinal()));
    }

    private EmailRegistrationResult register() throws Exception {
        final Object[] outcome = new Object[2];
        client.registerWithEmail(UUID.randomUUID() + "@example.com", "Ann", null, new TokTvClient.Callback<EmailRegistrationResult, RegistrationEmailException>() {
            @Override
            public void onSuccess(EmailRegistrationResult result) {
                outcome[0] = result;
            }

            @Override
            public void onError(RegistrationEmailException error) {
                outcome[1] = error;
            }
        });
        waitFor(() -> outcome[0] != null || outcome[1] != null);
        assertNotNull(outcome[0]);
        return (EmailRegistrationResult) outcome[0];
    }

    private boolean login(EmailRegistrationResult account) throws Exception {
        return TokTvClientTest.login(context, TokTvClientTest.username(account), account.getPassword());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next message the plain connection receives, while the SDK's main looper runs. */
    private Message nextOtherMessage() throws Exception {
        waitFor(() -> !otherInbox.isEmpty());
        return otherInbox.poll(1, TimeUnit.SECONDS);
    }

    private Message fromOther(String body) {
        Message message = new Message(Session.getCurrentUser().getJid(), Message.Type.chat);
        if (body != null) {
            message.setBody(body);
        }
        return message;
    }

    @Test
    public void privateChatTextBothWaysWithUnreadCountsAndDisplayedMarkers() throws Exception {
        other.sendStanza(fromOther("hello"));

        waitFor(() -> ChatManager2.getUnreadForUser(context, otherUser) == 1);
        Chat chat = ChatManager2.getPrivateChat(context, otherUser, false);
        assertEquals("hello", ((tv.tok.chat.Message.Content.TextContent) ChatManager2.getLastMessage(context, chat.getId()).getContent()).getText());
        waitFor(() -> !changed.isEmpty());

        ChatManager2.sendTextMessage(context, chat, "hi back");

        Message sent = nextOtherMessage();
        assertEquals("hi back", sent.getBody());
        tv.tok.chat.Message mine = ChatManager2.getLastMessage(context, chat.getId());
        waitFor(() -> ChatManager2.getMessage(context, mine.getId()).getStatus() == tv.tok.chat.Message.Status.OK);
        Message displayed = new Message(Session.getCurrentUser().getJid(), Message.Type.chat);
        displayed.addExtension(new ChatMarkerDisplayed(sent.getStanzaId()));
        other.sendStanza(displayed);
        waitFor(() -> ChatManager2.getMessage(context, mine.getId()).getDelivery() == tv.tok.chat.Message.Delivery.OUT_DISPLAYED);
    }

    @Test
    public void privateChatPicturesSoundsAndVoiceBothWays() throws Exception {
        Chat chat = ChatManager2.getPrivateChat(context, otherUser, true);

        sendPictureAndVoice(chat);
        ChatManager2.sendSoundMessage(context, chat, "http://127.0.0.1:8090/icon.png", "http://127.0.0.1:8090/goal.mp3", "Goal", "Fan");

        // Each arrives with its attachment; the uploads are served back by the HTTP stand-in.
        AttachmentElement.ImageAttachment image = (AttachmentElement.ImageAttachment) attachment(nextOtherMessage());
        assertEquals(40, image.getWidth());
        assertEquals(1, image.getThumbnail().length);
        assertTrue(fetch(image.getSrc()).length > 0);
        AttachmentElement.AudioAttachment audio = (AttachmentElement.AudioAttachment) attachment(nextOtherMessage());
        assertEquals(1500, audio.getLength());
        assertEquals(4, fetch(audio.getSource()).length);
        AttachmentElement.SoundAttachment sound = (AttachmentElement.SoundAttachment) attachment(nextOtherMessage());
        assertEquals("http://127.0.0.1:8090/goal.mp3", sound.getSoundUrl());

        // The other side sends the same kinds back: stored, downloaded and counted unread.
        for (AttachmentElement.AttachmentBase content : new AttachmentElement.AttachmentBase[] {image, audio, sound}) {
            Message message = fromOther(null);
            message.addExtension(new AttachmentElement(content));
            other.sendStanza(message);
        }
        waitFor(() -> ChatManager2.getUnreadForUser(context, otherUser) == 3);
        List<tv.tok.chat.Message> received = received(chat);
        assertEquals(3, received.size());
        // Pictures and voice are downloaded (sounds play from their address).
        for (tv.tok.chat.Message message : received) {
            if (message.getType() != tv.tok.chat.Message.Type.SOUND) {
                waitFor(() -> ChatManager2.getMessage(context, message.getId()).getStatus() == tv.tok.chat.Message.Status.OK);
            }
        }
    }

    @Test
    public void groupChatCreateInviteExchangeSubjectMembersAndLeave() throws Exception {
        User me = nickname();
        Chat chat = this.<Chat>await(cb -> ChatManager2.createGroupChat(context, me, "Match night", cb));
        String room = chat.getGroupId();
        assertEquals("conference.127.0.0.1", XmppStringUtils.parseDomain(room));

        this.<Void>await(cb -> ChatManager2.addGroupMember(context, chat, otherUser, cb));

        // The other side gets the invitation and joins the room.
        MultiUserChat otherRoom = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(room);
        waitFor(() -> otherInbox.stream().anyMatch(m -> room.equals(m.getFrom()) && m.getExtension("x", "http://jabber.org/protocol/muc#user") != null));
        otherInbox.clear();
        otherRoom.join("Bob");
        List<GroupChatMember> members = ChatManager2.getGroupMembers(context, chat.getId());
        assertEquals(2, members.size());
        assertEquals(GroupChatMember.Role.ADMIN, ChatManager2.getGroupMember(context, chat.getId(), me).getRole());

        this.<Void>await(cb -> ChatManager2.setGroupSubject(context, chat, "Derby", cb));
        ChatManager2.sendTextMessage(context, chat, "hello all");
        ChatManager2.sendSoundMessage(context, chat, "http://127.0.0.1:8090/icon.png", "http://127.0.0.1:8090/goal.mp3", "Goal", "Fan");
        waitFor(() -> "Derby".equals(otherRoom.getSubject()));
        assertEquals("hello all", nextGroupMessage().getBody());
        assertTrue(attachment(nextGroupMessage()) instanceof AttachmentElement.SoundAttachment);

        Message hi = otherRoom.createMessage();
        hi.setBody("hi from Bob");
        otherRoom.sendMessage(hi);
        // Unread counts the status message of his adding too.
        waitFor(() -> ChatManager2.getUnreadForGroup(context, room) == 2);
        tv.tok.chat.Message fromBob = received(chat).get(0);
        assertEquals(otherUser.getJid(), fromBob.getUser().getJid());
        assertEquals("hi from Bob", ((tv.tok.chat.Message.Content.TextContent) fromBob.getContent()).getText());

        this.<Void>await(cb -> ChatManager2.leaveGroupChat(context, chat, me, cb));
        assertTrue(ChatManager2.getChatById(context, chat.getId()).isGroupLeft());
    }

    /** In a group the attachments go to the room and come back from its occupants. */
    @Test
    public void groupChatPicturesAndVoiceBothWays() throws Exception {
        MultiUserChat otherRoom = groupWithOther();
        Chat chat = ChatManager2.getGroupChat(context, otherRoom.getRoom(), false);

        sendPictureAndVoice(chat);

        AttachmentElement.ImageAttachment image = (AttachmentElement.ImageAttachment) attachment(nextGroupMessage());
        AttachmentElement.AudioAttachment audio = (AttachmentElement.AudioAttachment) attachment(nextGroupMessage());
        assertEquals(40, image.getWidth());
        assertEquals(4, fetch(audio.getSource()).length);
        for (AttachmentElement.AttachmentBase content : new AttachmentElement.AttachmentBase[] {image, audio}) {
            Message message = otherRoom.createMessage();
            message.addExtension(new AttachmentElement(content));
            otherRoom.sendMessage(message);
        }
        waitFor(() -> received(chat).size() == 2);
        for (tv.tok.chat.Message message : received(chat)) {
            assertEquals(otherUser.getJid(), message.getUser().getJid());
            waitFor(() -> ChatManager2.getMessage(context, message.getId()).getStatus() == tv.tok.chat.Message.Status.OK);
        }
    }

    @Test
    public void atSignInGroupChatsFollowTheBookmarksAndMessagesWhileAwayComeFromTheRoomsHistory() throws Exception {
        MultiUserChat otherRoom = groupWithOther();
        Chat chat = ChatManager2.getGroupChat(context, otherRoom.getRoom(), false);
        Session.logout(context);
        otherRoom.sendMessage("while you were away");
        // a group chat kept on this device that the account has no bookmark of
        ChatManager2.getGroupChat(context, "gone@conference.127.0.0.1", true);
        Thread.sleep(1000);

        assertTrue(login(me));
        waitFor(() -> !received(chat).isEmpty());
        // the chats follow the account's bookmarks: the one without a bookmark is left
        assertTrue(ChatManager2.getGroupChat(context, "gone@conference.127.0.0.1", false).isGroupLeft());
        assertFalse(ChatManager2.getGroupChat(context, chat.getGroupId(), false).isGroupLeft());
        tv.tok.chat.Message away = received(chat).get(0);
        assertEquals("while you were away", ((tv.tok.chat.Message.Content.TextContent) away.getContent()).getText());
        assertTrue(System.currentTimeMillis() - away.getTimestamp().getTime() >= 1000);
    }

    @Test
    public void invitationFromAnotherUserJoinsTheRoom() throws Exception {
        nickname();
        String room = "r" + UUID.randomUUID().toString().replace("-", "") + "@conference.127.0.0.1";
        MultiUserChat otherRoom = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(room);
        otherRoom.create("Bob");
        otherRoom.changeSubject("Away game");
        otherRoom.invite(Session.getCurrentUser().getJid(), "Away game");

        waitFor(() -> ChatManager2.getGroupChat(context, room, false) != null);
        Chat chat = ChatManager2.getGroupChat(context, room, false);
        assertEquals("Away game", chat.getGroupSubject());
        // The invitee is a member, who may read the room's members: its creator is an admin.
        waitFor(() -> ChatManager2.getGroupMember(context, chat.getId(), otherUser) != null);
        assertEquals(GroupChatMember.Role.ADMIN, ChatManager2.getGroupMember(context, chat.getId(), otherUser).getRole());
        otherRoom.sendMessage("welcome");
        waitFor(() -> !received(chat).isEmpty());
        assertEquals("welcome", ((tv.tok.chat.Message.Content.TextContent) received(chat).get(0).getContent()).getText());
    }

    @Test
    public void failedMessageIsSentAgainOnResend() throws Exception {
        Chat chat = ChatManager2.getPrivateChat(context, otherUser, true);
        ChatManager2.sendTextMessage(context, chat, "again");
        assertEquals("again", nextOtherMessage().getBody());
        int id = ChatManager2.getLastMessage(context, chat.getId()).getId();
        waitFor(() -> ChatManager2.getMessage(context, id).getStatus() == tv.tok.chat.Message.Status.OK);
        ChatManager2.failMessage(context, ChatManager2.getMessage(context, id));
        assertEquals(tv.tok.chat.Message.Status.ERROR, ChatManager2.getMessage(context, id).getStatus());

        ChatManager2.resendMessage(context, chat, ChatManager2.getMessage(context, id));

        assertEquals("again", nextOtherMessage().getBody());
        waitFor(() -> ChatManager2.getMessage(context, id).getStatus() == tv.tok.chat.Message.Status.OK);
    }

    @Test
    public void deleteMessageThenClearThenDeleteChat() throws Exception {
        other.sendStanza(fromOther("one"));
        other.sendStanza(fromOther("two"));
        waitFor(() -> ChatManager2.getUnreadForUser(context, otherUser) == 2);
        Chat chat = ChatManager2.getPrivateChat(context, otherUser, false);

        ChatManager2.deleteMessage(context, chat, received(chat).get(0));
        // A job of the chat queue with the message's id runs to its end first (ids start again in each test).
        waitFor(() -> ChatManager2.getUnreadForUser(context, otherUser) == 0);
        assertEquals(1, received(chat).size());

        this.<Void>await(cb -> ChatManager2.deleteChatHistory(context, chat, cb));
        assertTrue(received(chat).isEmpty());
        this.<Void>await(cb -> ChatManager2.deleteChat(context, chat, cb));
        assertNull(ChatManager2.getChatById(context, chat.getId()));
    }

    /** A burst from the other user is stored in the order it was sent. */
    @Test
    public void burstOfMessagesIsStoredInOrder() throws Exception {
        for (int i = 0; i < 10; i++) {
            other.sendStanza(fromOther("m" + i));
        }

        waitFor(() -> ChatManager2.getUnreadForUser(context, otherUser) == 10);
        List<tv.tok.chat.Message> received = received(ChatManager2.getPrivateChat(context, otherUser, false));
        for (int i = 0; i < 10; i++) {
            assertEquals("m" + i, ((tv.tok.chat.Message.Content.TextContent) received.get(i).getContent()).getText());
        }
    }

    @Test
    public void totalUnreadFollowsIncomingMessagesAndReading() throws Exception {
        int before = ChatManager2.getTotalUnread(context);
        other.sendStanza(fromOther("one"));
        waitFor(() -> ChatManager2.getTotalUnread(context) == before + 1);

        ChatManager2.markChatRead(context, ChatManager2.getPrivateChat(context, otherUser, false));
        assertEquals(before, ChatManager2.getTotalUnread(context));
    }

    @Test
    public void olderMessagesKeepTheirDelayOrTimestampDate() throws Exception {
        Message delayed = fromOther("from history");
        delayed.addExtension(element("x", "jabber:x:delay", "stamp", "20150101T10:00:00"));
        other.sendStanza(delayed);
        Message stamped = fromOther("stamped");
        stamped.addExtension(element("data", "tok:timestamp", "timestamp", "1500000000000000"));
        other.sendStanza(stamped);

        waitFor(() -> ChatManager2.getUnreadForUser(context, otherUser) == 2);
        List<tv.tok.chat.Message> received = received(ChatManager2.getPrivateChat(context, otherUser, false));
        assertEquals(1420106400000L, received.get(0).getTimestamp().getTime());
        assertEquals(1500000000000L, received.get(1).getTimestamp().getTime());
    }

    @Test
    public void incomingMessageWithNoScreenShowsASystemNotification() throws Exception {
        // Screens other test classes left resumed in this sandbox go to the background.
        for (android.app.Activity shown; (shown = tv.tok.TokTvEngine.getInstance().getActivity()) != null; ) {
            tv.tok.TokTvEngine.getInstance().detach(shown);
        }
        android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        other.sendStanza(fromOther("hello"));
        waitFor(() -> shadowOf(notifications).getNotification(4200 + tv.tok.sysnotification.SystemNotification.Type.MESSAGE.ordinal()) != null);
    }

    /** An extension element with one attribute, as other clients and servers send them. */
    private static org.jivesoftware.smack.packet.ExtensionElement element(String name, String namespace, String attribute, String value) {
        return new org.jivesoftware.smack.packet.ExtensionElement() {
            @Override
            public String getElementName() {
                return name;
            }

            @Override
            public String getNamespace() {
                return namespace;
            }

            @Override
            public CharSequence toXML() {
                return "<" + name + " xmlns='" + namespace + "' " + attribute + "='" + value + "'/>";
            }
        };
    }

    /** Sends a 40x30 picture, then a voice message of 1.5 s (4 bytes). */
    private void sendPictureAndVoice(Chat chat) throws Exception {
        shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TokTvConfig.appCodename = "toktv-test";
        File picture = new File(context.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File voice = new File(context.getCacheDir(), "voice.aac");
        Files.write(voice.toPath(), new byte[] {1, 2, 3, 4});
        ChatManager2.sendPictureMessage(context, chat, Uri.fromFile(picture).toString(), 40, 30, 0, new byte[] {9});
        ChatManager2.sendAudioMessage(context, chat, voice.getAbsolutePath(), "audio/aac", 1500);
    }

    /** A group chat the SDK user created, with the other user added and in the room: the other's room. */
    private MultiUserChat groupWithOther() throws Exception {
        User mine = nickname();
        Chat chat = this.<Chat>await(cb -> ChatManager2.createGroupChat(context, mine, "Match night", cb));
        this.<Void>await(cb -> ChatManager2.addGroupMember(context, chat, otherUser, cb));
        MultiUserChat otherRoom = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(chat.getGroupId());
        otherRoom.join("Bob");
        return otherRoom;
    }

    /** Rooms know their occupants by nickname: the SDK user saves one in the profile, as after sign-up. */
    private User nickname() throws Exception {
        final Object[] done = new Object[1];
        UserManager.uploadProfile(context, "Ann", "Lee", "ann" + System.nanoTime(), null, new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                done[0] = Boolean.TRUE;
            }

            @Override
            public void onError(Exception error) {
                done[0] = error;
            }
        });
        waitFor(() -> done[0] != null);
        assertEquals(Boolean.TRUE, done[0]);
        waitFor(() -> Session.getCurrentUser().getNickname() != null);
        return Session.getCurrentUser();
    }

    /** The next group message the plain connection receives that carries a body or an attachment. */
    private Message nextGroupMessage() throws Exception {
        while (true) {
            Message message = nextOtherMessage();
            if (message.getType() == Message.Type.groupchat && (message.getBody() != null || message.getExtension("attachment", "toktv:protocol:attachments") != null)) {
                return message;
            }
        }
    }

    /** Runs the main looper until the ChatManager2 callback answers; returns the result or fails. */
    private <T> T await(java.util.function.Consumer<ChatManager2.Callback<T>> call) throws Exception {
        java.util.concurrent.CompletableFuture<T> outcome = new java.util.concurrent.CompletableFuture<>();
        call.accept(new ChatManager2.Callback<T>() {
            @Override
            public void onSuccess(T result) {
                outcome.complete(result);
            }

            @Override
            public void onError(Exception error) {
                outcome.completeExceptionally(error != null ? error : new Exception("failed"));
            }
        });
        waitFor(outcome::isDone);
        return outcome.get();
    }

    /** The chat's incoming messages in the database, oldest first. */
    private List<tv.tok.chat.Message> received(Chat chat) {
        List<tv.tok.chat.Message> received = new ArrayList<>();
        try (Cursor cursor = ChatManager2.createMessagesLoader(context, chat.getId(), 10).loadInBackground()) {
            while (cursor.moveToNext()) {
                tv.tok.chat.Message message = ChatManager2.messageFromCursor(cursor);
                if (message.getDirection() == tv.tok.chat.Message.Direction.IN && message.getType() != tv.tok.chat.Message.Type.STATUS) {
                    received.add(message);
                }
            }
        }
        return received;
    }

    private static AttachmentElement.AttachmentBase attachment(Message message) {
        AttachmentElement element = message.getExtension("attachment", "toktv:protocol:attachments");
        return element.getContent();
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            IoUtils.copy(in, out);
            return out.toByteArray();
        }
    }

    /** The media scanner of a device: it reports each scanned file back (Robolectric's never calls back). */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }
}
