package tv.tok.chat;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.json.JSONArray;
import org.json.JSONObject;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.audio.SoundPlayer;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Session;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ContextTask;
import tv.tok.util.StringUtils;
import tv.tok.util.VibrationUtils;
import tv.tok.xmpp.MUCUser;
import tv.tok.xmpp.TokTvClient;

public class ChatManager2 {
    /**
     * Listener, observer and callback notifications are all posted to the main thread through this
     * handler, whatever thread changed the data.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * null means the preference has not been read yet. setSoundsEnabled updates this cache before
     * writing the preference.
     */
    private static Boolean soundsEnabledCache = null;

    private static final List<Chat> openChats = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, List<ChatUpdateListener>> chatListeners = new HashMap<>();
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, List<MessageUpdateListener>> messageListeners = new HashMap<>();
    /**
     * elapsedRealtime in milliseconds before which no chat sound may play.
     */
    private static long nextNotificationTime = 0;
    /**
     * Cached unread counts per chat, keyed "private-<jid>" or "group-<id>".
     */
    private static final Map<String, Integer> unreadCounts = new HashMap<>();
    /**
     * -1 means the total has not been loaded yet. See getTotalUnread.
     */
    private static int totalUnreadCount = -1;
    private static final List<ChatObserver> chatObservers = new ArrayList<>();

    /**
     * Each ...FromCursor method reads these columns by position, for example 0 = _id and 12 =
     * lm_ts. Reordering or inserting names here shifts every index read and breaks decoding.
     */
    private static final String[] chatColumns = {"_id", "type", "user_id", "group_id", "group_subject", "picture_url", "picture_path", "group_password", "group_left", "ts", "messages", "unread", "lm_ts"};
    /**
     * directionFromCursor reads index 4 and typeFromCursor reads index 9, so those positions must
     * stay direction and type.
     */
    private static final String[] messageColumns = {"_id", "pid", "chat_id", "user_id", "direction", "ts", "status", "delivery", "recipients_c", "type", "content"};
    private static final String[] markerColumns = {"_id", "message_id", "type", "user_id", "ts"};
    private static final String[] memberColumns = {"_id", "chat_id", "user_id", "role"};

    /**
     * This guards the read-modify-write sequences on chat and message rows. Java monitors are
     * reentrant, so methods that take lock can call each other, as in the insert and receive
     * paths.
     */
    private static final Object lock = new Object();

    public static boolean isSoundsEnabled(Context context) {
        if (soundsEnabledCache == null) {
            soundsEnabledCache = TokTvConfig.getUserPrefs(context).getBoolean("chat.soundsEnabled", true);
        }

        return soundsEnabledCache;
    }

    public static void setSoundsEnabled(Context context, boolean soundsEnabled) {
        soundsEnabledCache = soundsEnabled;
        SharedPreferences.Editor editor = TokTvConfig.getUserPrefs(context).edit();
        editor.putBoolean("chat.soundsEnabled", soundsEnabled);
        editor.apply();
    }

    public static void addOpenChat(final Chat chat) {
        synchronized (openChats) {
            openChats.add(chat);
        }
    }

    public static void removeOpenChat(final Chat chat) {
        synchronized (openChats) {
            openChats.remove(chat);
        }
    }

    public static Chat getChatById(final Context context, final int chat_id) {
        synchronized (lock) {

            Chat chat = null;

            Cursor cursor = query2(context, "chats", chatColumns, "_id = ?", chat_id);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        chat = chatFromCursor(cursor);
                    }

                } finally {
                    cursor.close();
                }
            }

            return chat;
        }
    }

    /**
     * With create false, a missing chat gives null. A new private chat starts with 0 messages, so
     * createChatsLoader hides it until a message is stored.
     */
    public static Chat getPrivateChat(final Context context, final User user, final boolean create) {
        synchronized (lock) {

            Chat chat = null;

            String user_id = user.getJid();

            Cursor cursor = query2(context, "chats", chatColumns, "type = ? AND user_id = ?", chatTypeToInt(Chat.Type.PRIVATE), user_id);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        chat = chatFromCursor(cursor);
                    }

                } finally {
                    cursor.close();
                }
            }

            if (chat == null && create) {
                chat = new Chat();
                chat.setType(Chat.Type.PRIVATE);
                chat.setUser(user);
                chat.setGroupId((String) null);
                chat.setGroupSubject((String) null);
                chat.setGroupPictureUrl(null);
                chat.setGroupPicturePath(null);
                chat.setGroupPassword(null);
                chat.setGroupLeft(false);
                chat.setTimestamp(new Date());
                chat.setMessages(0);
                chat.setUnread(0);
                chat.setLastMessageTimestamp(null);

                insertChat(context, chat);
                updateUnreadCount(chat);
            }

            return chat;
        }
    }

    public static Chat getGroupChat(final Context context, final String groupId, final boolean create) {
        synchronized (lock) {

            Chat chat = null;

            String group_id = groupId;

            Cursor cursor = query2(context, "chats", chatColumns, "type = ? AND group_id = ?", chatTypeToInt(Chat.Type.GROUP), group_id);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        chat = chatFromCursor(cursor);
                    }

                } finally {
                    cursor.close();
                }
            }

            if (chat == null && create) {
                chat = new Chat();
                chat.setType(Chat.Type.GROUP);
                chat.setUser((User) null);
                chat.setGroupId(groupId);
                chat.setGroupSubject((String) null);
                chat.setGroupPictureUrl(null);
                chat.setGroupPicturePath(null);
                chat.setGroupPassword(null);
                chat.setGroupLeft(false);
                chat.setTimestamp(new Date());
                chat.setMessages(0);
                chat.setUnread(0);
                chat.setLastMessageTimestamp(null);

                // A failed group insert is logged and null is returned, so callers must handle
                // null even with create true.
                try {
                    insertChat(context, chat);
                } catch (final Exception e) {
                    Log.e(TokTvConfig.chatLogTag, "unable to insert new group chat on db", e);
                    return null;
                }

                updateUnreadCount(chat);
            }

            return chat;
        }
    }

    public static CursorLoader createChatsLoader(final Context context) {
        // Private chats are listed only once they have at least one message. Group chats are
        // always listed, even when they are empty or have been left.
        return new CursorLoader(
                context,
                chatsUri(context, "chats"),
                chatColumns,
                "(type = " + chatTypeToInt(Chat.Type.PRIVATE) + " AND messages > 0) OR (type = " + chatTypeToInt(Chat.Type.GROUP) + ")",
                null,
                "ts DESC"
        );
    }

    /**
     * The subquery picks the newest limit rows by ts, and the outer order shows them oldest first.
     * For example, with limit 50 the 50 most recent messages are shown in ascending order.
     */
    public static CursorLoader createMessagesLoader(final Context context, final int chat_id, int limit) {
        return new CursorLoader(
                context,
                chatsUri(context, "messages"),
                messageColumns,
                "_id IN (SELECT _id FROM messages WHERE chat_id = ? ORDER BY ts DESC LIMIT " + limit + ")",
                toStringArgs(chat_id),
                "ts ASC"
        );
    }

    public interface ChatUpdateListener {
        void onChatUpdated();
    }

    public interface MessageUpdateListener {
        void onMessageUpdated();
    }

    public static void addChatListener(final int chat_id, final ChatUpdateListener listener) {
        synchronized (chatListeners) {
            List<ChatUpdateListener> listeners = chatListeners.get(chat_id);
            if (listeners == null) {
                listeners = new ArrayList<>();
                chatListeners.put(chat_id, listeners);
            }

            // A listener already registered for this id is not added again. The list entry is
            // removed once it becomes empty.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeChatListener(final int chat_id, final ChatUpdateListener listener) {
        synchronized (chatListeners) {
            List<ChatUpdateListener> listeners = chatListeners.get(chat_id);
            if (listeners != null) {
                listeners.remove(listener);

                if (listeners.size() == 0) {
                    chatListeners.remove(chat_id);
                }
            }
        }
    }

    public static void addMessageListener(final int message_id, final MessageUpdateListener listener) {
        synchronized (messageListeners) {
            List<MessageUpdateListener> listeners = messageListeners.get(message_id);
            if (listeners == null) {
                listeners = new ArrayList<>();
                messageListeners.put(message_id, listeners);
            }

            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeMessageListener(final int message_id, final MessageUpdateListener listener) {
        synchronized (messageListeners) {
            List<MessageUpdateListener> listeners = messageListeners.get(message_id);
            if (listeners != null) {
                listeners.remove(listener);

                if (listeners.size() == 0) {
                    messageListeners.remove(message_id);
                }
            }
        }
    }

    /**
     * This checks for an existing message with the same pid, whatever its chat or direction.
     */
    public static boolean hasMessageWithPid(final Context context, final String pid) {
        int count = 0;

        Cursor cursor = query2(context, "messages", new String[]{"count(*)"}, "pid = ?", pid);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }

            } finally {
                cursor.close();
            }
        }

        return (count > 0);
    }

    public static Message getLastMessage(final Context context, final int chat_id) {
        Cursor cursor = query2(context, "messages", messageColumns, "_id IN (SELECT _id FROM messages WHERE chat_id = ? ORDER BY ts DESC LIMIT 1)", chat_id);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return messageFromCursor(cursor);
                }

            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public static Message getMessage(final Context context, final int message_id) {
        // The id is inserted directly into the where clause, with no selection arguments.
        Cursor cursor = query2(context, "messages", messageColumns, "_id = " + message_id);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return messageFromCursor(cursor);
                }

            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public static List<GroupChatMember> getGroupMembers(final Context context, final int chat_id) {
        List<GroupChatMember> members = new ArrayList<>();

        Cursor cursor = query2(context, "group_chat_members", memberColumns, "chat_id = ?", chat_id);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    members.add(memberFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return members;
    }

    public static GroupChatMember getGroupMember(final Context context, final int chat_id, final User user) {
        Cursor cursor = query2(context, "group_chat_members", memberColumns, "chat_id = ? AND user_id = ?", chat_id, user.getJid());
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return memberFromCursor(cursor);
                }

            } finally {
                cursor.close();
            }
        }

        return null;
    }

    public static CursorLoader createGroupMembersLoader(final Context context, final int chat_id) {
        return new CursorLoader(
                context,
                chatsUri(context, "group_chat_members"),
                memberColumns,
                "chat_id = " + chat_id,
                null,
                null
        );
    }

    public static CursorLoader createMarkersLoader(final Context context, final int message_id, final MessageMarker.Type type) {
        return new CursorLoader(
                context,
                chatsUri(context, "message_markers"),
                markerColumns,
                "message_id = " + message_id + " AND type = " + markerTypeToInt(type),
                null,
                "ts ASC"
        );
    }

    /**
     * Reading a chat also refreshes its unread cache entry, and through that the cached total.
     */
    public static Chat chatFromCursor(final Cursor cursor) {
        Chat chat = new Chat();
        chat.setId(cursor.getInt(0));
        chat.setType(chatTypeFromInt(cursor.getInt(1)));
        chat.setUser(userFromId(cursor.getString(2)));
        chat.setGroupId(cursor.getString(3));
        chat.setGroupSubject(cursor.getString(4));
        chat.setGroupPictureUrl(cursor.getString(5));
        chat.setGroupPicturePath(cursor.getString(6));
        chat.setGroupPassword(cursor.getString(7));
        chat.setGroupLeft(cursor.getInt(8) != 0);
        chat.setTimestamp(new Date(cursor.getLong(9)));
        chat.setMessages(cursor.getInt(10));
        chat.setUnread(cursor.getInt(11));
        // A NULL lm_ts column reads back as a null date. updateChat writes null the same way.
        chat.setLastMessageTimestamp(cursor.isNull(12) ? null : new Date(cursor.getLong(12)));

        updateUnreadCount(chat);

        return chat;
    }

    public static Message messageFromCursor(final Cursor cursor) {
        Message message = new Message();
        message.setId(cursor.getInt(0));
        message.setPid(cursor.getString(1));
        message.setChatId(cursor.getInt(2));
        message.setUser(userFromId(cursor.getString(3)));

        // Delivery decoding needs the direction, because the same stored integer means different
        // states for IN and OUT.
        Message.Direction direction = directionFromInt(cursor.getInt(4));
        message.setDirection(direction);

        message.setTimestamp(new Date(cursor.getLong(5)));
        message.setStatus(statusFromInt(cursor.getInt(6)));
        message.setDelivery(deliveryFromInt(direction, cursor.getInt(7)));
        message.setRecipientsCount(cursor.getInt(8));

        Message.Type type = messageTypeFromInt(cursor.getInt(9));
        String content_string = cursor.getString(10);
        Message.Content content;

        // A type value with no mapping decodes to null and falls through to the text branch, which
        // treats the raw content as text.
        if (type == Message.Type.STATUS) {
            content = statusContentFromJson(content_string);

        } else if (type == Message.Type.PICTURE) {
            content = pictureContentFromJson(content_string);

        } else if (type == Message.Type.SOUND) {
            content = soundContentFromJson(content_string);

        } else if (type == Message.Type.AUDIO) {
            content = audioContentFromJson(content_string);

        } else {
            Message.Content.TextContent text = new Message.Content.TextContent();
            content = text;

            text.setText(content_string);
        }

        message.setType(type);
        message.setContent(content);

        return message;
    }

    public static Message.Direction directionFromCursor(final Cursor cursor) {
        return directionFromInt(cursor.getInt(4));
    }

    public static Message.Type typeFromCursor(final Cursor cursor) {
        return messageTypeFromInt(cursor.getInt(9));
    }

    public static MessageMarker markerFromCursor(final Cursor cursor) {
        MessageMarker marker = new MessageMarker();
        marker.setId(cursor.getInt(0));
        marker.setMessageId(cursor.getInt(1));
        marker.setType(markerTypeFromInt(cursor.getInt(2)));
        marker.setUser(userFromId(cursor.getString(3)));
        marker.setTimestamp(new Date(cursor.getLong(4)));

        return marker;
    }

    public static GroupChatMember memberFromCursor(final Cursor cursor) {
        GroupChatMember member = new GroupChatMember();
        member.setId(cursor.getInt(0));
        member.setChatId(cursor.getInt(1));
        member.setUser(userFromId(cursor.getString(2)));
        member.setRole(roleFromInt(cursor.getInt(3)));

        return member;
    }

    public static void createGroupChat(final Context context, final User user, final String subject, final Callback<Chat> callback) {
        final TokTvClient client = TokTvClient.getInstance();
        client.createGroupChat(subject, new TokTvClient.Callback<String, Exception>() {

            @Override
            public void onError(final Exception e) {
                postError(callback, e);
            }

            @Override
            public void onSuccess(final String groupId) {
                final Chat chat;

                synchronized (lock) {
                    chat = getGroupChat(context, groupId, true);
                    if (chat == null) {
                        onError(new Exception("unable to create group chat entry on database"));
                        return;
                    }

                    chat.setGroupSubject(subject);
                    chat.setTimestamp(new Date());

                    updateChat(context, chat, "group_subject");
                }

                if (user != null) {
                    GroupChatMember member = new GroupChatMember();
                    member.setChatId(chat.getId());
                    member.setUser(user);
                    member.setRole(GroupChatMember.Role.ADMIN);

                    insertMember(context, member);
                }

                client.fetchGroupMembersAsync(groupId, new TokTvClient.Callback<Collection<MUCUser>, Exception>() {

                    @Override
                    public void onError(final Exception e) {
                        postError(callback, e);
                    }

                    @Override
                    public void onSuccess(final Collection<MUCUser> users) {
                        syncGroupMembers(context, chat, users, true);

                        RecentListManager.touchChat(chat);

                        postResult(callback, chat);
                    }
                });
            }
        });
    }

    /**
     * The local subject is updated only after the server accepts the change.
     */
    public static void setGroupSubject(final Context context, final Chat chat, final String subject, final Callback<Void> callback) {
        TokTvClient.getInstance().changeGroupSubject(chat.getGroupId(), subject, new TokTvClient.Callback<Void, Exception>() {

            @Override
            public void onError(final Exception e) {
                postError(callback, e);
            }

            @Override
            public void onSuccess(final Void aVoid) {
                chat.setGroupSubject(subject);
                updateChat(context, chat, "group_subject");

                postSuccess(callback);
            }
        });
    }

    /**
     * The member row and MEMBER_ADDED status message are written only after the invite succeeds on
     * the server.
     */
    public static void addGroupMember(final Context context, final Chat chat, final User user, final Callback<Void> callback) {
        TokTvClient.getInstance().inviteToGroup(user, chat.getGroupId(), chat.getGroupSubject(), new TokTvClient.Callback<Void, Exception>() {

            @Override
            public void onSuccess(final Void result) {
                GroupChatMember member = new GroupChatMember();
                member.setChatId(chat.getId());
                member.setUser(user);
                member.setRole(GroupChatMember.Role.MEMBER);

                insertMember(context, member);

                int code = ChatStatusMessage.MEMBER_ADDED.getCode();
                Message.Content.Status.Param[] params = {new Message.Content.Status.Param()};
                params[0].setType(Message.Content.Status.Param.Type.USER);
                params[0].setValue(user.getJid());

                insertStatusMessage(
                        context,
                        null,
                        chat.getGroupId(),
                        null,
                        new Date(),
                        code,
                        params,
                        true,
                        false
                );

                postSuccess(callback);
            }
            @Override
            public void onError(final Exception e) {
                postError(callback, e);
            }
        });
    }

    /**
     * This does nothing when unread is already 0, so it causes no database write and no
     * notifications.
     */
    public static void markChatRead(final Context context, final Chat chat) {
        if (chat.getUnread() > 0) {
            chat.setUnread(0);

            updateChat(context, chat, "unread");
            updateUnreadCount(chat);

            notifyChatObservers(chat);
        }
    }

    /**
     * Incoming delivery moves IN_NO_ACK -> IN_DISPLAYED_PENDING -> IN_DISPLAYED_NOTIFIED. A
     * message that is already pending or notified is skipped, so each message is reported at most
     * once from here.
     */
    public static void markIncomingDisplayed(final Context context, final Message message) {
        synchronized (lock) {
            if (Message.Direction.IN.equals(message.getDirection())) {
                Message.Delivery delivery = message.getDelivery();
                if (!Message.Delivery.IN_DISPLAYED_PENDING.equals(delivery)
                        && !Message.Delivery.IN_DISPLAYED_NOTIFIED.equals(delivery)) {

                    // PENDING is written to the database before the network send. If the send
                    // fails or the process stops, the row stays pending and
                    // sendPendingDisplayedMarkers picks it up again later.
                    message.setDelivery(Message.Delivery.IN_DISPLAYED_PENDING);
                    updateMessage(context, message, "delivery");

                    Chat chat = getChatById(context, message.getChatId());
                    boolean isGroupChat = Chat.Type.GROUP.equals(chat.getType());

                    String to = isGroupChat ? chat.getGroupId() : chat.getUser().getJid();

                    TokTvClient.getInstance().sendDisplayedMarker(to, isGroupChat, message.getPid(), new TokTvClient.Callback<Void, Exception>() {

                        @Override
                        public void onError(final Exception e) {
                            Log.w(TokTvConfig.chatLogTag, "unable to send displayed marker for message " + message.getPid(), e);
                        }

                        @Override
                        public void onSuccess(final Void result) {
                            // This callback runs after the surrounding lock has been released. It
                            // checks the same in-memory message, so only a message that is still
                            // pending is moved to NOTIFIED.
                            Message.Delivery status = message.getDelivery();
                            if (Message.Delivery.IN_DISPLAYED_PENDING.equals(status)) {
                                message.setDelivery(Message.Delivery.IN_DISPLAYED_NOTIFIED);
                                updateMessage(context, message, "delivery");
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * This retries every incoming message left in IN_DISPLAYED_PENDING. A failed send leaves the
     * row pending, so it is tried again on the next call.
     */
    public static void sendPendingDisplayedMarkers(final Context context) {
        synchronized (lock) {
            Cursor cursor = query2(
                    context,
                    "messages",
                    messageColumns,
                    "direction = " + directionToInt(Message.Direction.IN) + " AND delivery = " + deliveryToInt(Message.Delivery.IN_DISPLAYED_PENDING)
            );

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {

                        final Message message = messageFromCursor(cursor);

                        Chat chat = getChatById(context, message.getChatId());
                        boolean isGroupChat = Chat.Type.GROUP.equals(chat.getType());

                        String to = isGroupChat ? chat.getGroupId() : chat.getUser().getJid();

                        TokTvClient.getInstance().sendDisplayedMarker(to, isGroupChat, message.getPid(), new TokTvClient.Callback<Void, Exception>() {

                            @Override
                            public void onError(final Exception e) {
                                Log.w(TokTvConfig.chatLogTag, "unable to send displayed marker for message " + message.getPid(), e);
                            }

                            @Override
                            public void onSuccess(final Void result) {
                                Message.Delivery status = message.getDelivery();
                                if (Message.Delivery.IN_DISPLAYED_PENDING.equals(status)) {
                                    message.setDelivery(Message.Delivery.IN_DISPLAYED_NOTIFIED);
                                    updateMessage(context, message, "delivery");
                                }
                            }
                        });
                    }

                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Every WIP row becomes ERROR in one update. This covers outgoing sends and incoming media
     * downloads alike.
     */
    public static void failWipMessages(final Context context) {
        ContentValues values = new ContentValues();
        values.put("status", statusToInt(Message.Status.ERROR));

        update2(
                context,
                "messages",
                values,
                "status = ?",
                statusToInt(Message.Status.WIP)
        );
    }

    public static void failMessage(final Context context, final Message message) {
        final Runnable task = new Runnable() {

            @Override
            public void run() {
                message.setStatus(Message.Status.ERROR);
                updateMessage(context, message, "status");
            }
        };

        // Deferring the update until the queued job finishes means ERROR is written after whatever
        // the sender itself writes last.
        if (!ChatTaskQueue.cancelTask(message.getId(), task)) {
            task.run();
        }
    }

    public static void failMessageByPid(final Context context, final String pid) {
        ContentValues values = new ContentValues();
        values.put("status", statusToInt(Message.Status.ERROR));

        update2(
                context,
                "messages",
                values,
                "pid = ?",
                pid
        );
    }

    /**
     * Saving ERROR also plays the failed sound when allowed. The same holds for the two status
     * update variants below.
     */
    static void updateMessageStatus(final Context context, final Message message) {
        updateMessage(context, message, "status");

        if (Message.Status.ERROR.equals(message.getStatus())) {
            notifyFailed(context, message.getChatId());
        }
    }

    static void updateMessageStatusTs(final Context context, final Message message) {
        updateMessage(context, message, "status", "ts");

        if (Message.Status.ERROR.equals(message.getStatus())) {
            notifyFailed(context, message.getChatId());
        }
    }

    static void updateMessageStatusContent(final Context context, final Message message) {
        updateMessage(context, message, "status", "content");

        if (Message.Status.ERROR.equals(message.getStatus())) {
            notifyFailed(context, message.getChatId());
        }
    }

    static void updateMessageContent(final Context context, final Message message) {
        updateMessage(context, message, "content");
    }

    /**
     * Local state changes only after the server confirms the leave. On error the chat stays
     * joined.
     */
    public static void leaveGroupChat(final Context context, final Chat chat, final User user,final Callback<Void> callback) {
        TokTvClient.getInstance().leaveGroup(chat.getGroupId(), new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onError(final Exception e) {
                postError(callback, e);
            }

            @Override
            public void onSuccess(final Void aVoid) {
                chat.setGroupLeft(true);
                updateChat(context, chat, "group_left");

                delete2(
                        context,
                        "group_chat_members",
                        "chat_id = ? AND user_id = ?",
                        chat.getId(),
                        user.getJid()
                );

                postSuccess(callback);
            }
        });
    }

    /**
     * This updates the database only, with no server call. It is for a leave that has already
     * happened on the server side.
     */
    public static void markLeft(final Context context, final Chat chat, final User user) {
        chat.setGroupLeft(true);
        updateChat(context, chat, "group_left");

        delete2(
                context,
                "group_chat_members",
                "chat_id = ? AND user_id = ?",
                chat.getId(),
                user.getJid()
        );
    }

    /**
     * The history is cleared first, which waits for WIP messages. Only then are the member rows
     * and the chat row removed. Only group chats are removed from the recent list.
     */
    public static void deleteChat(final Context context, final Chat chat, final Callback<Void> callback) {
        final int chat_id = chat.getId();

        deleteChatHistory(context, chat, new Callback<Void>() {

            @Override
            public void onSuccess(final Void aVoid) {

                // remove chat from recent list
                if (Chat.Type.GROUP.equals(chat.getType())) {
                    // This runs on the history-deletion thread, before the member and chat rows
                    // are deleted.
                    RecentListManager.removeChat(chat);
                }

                synchronized (lock) {
                    // delete group members
                    delete2(
                            context,
                            "group_chat_members",
                            "chat_id = ?",
                            chat_id
                    );

                    // delete chat from chats table
                    delete2(
                            context,
                            "chats",
                            "_id = ?",
                            chat_id
                    );
                }

                postSuccess(callback);
            }

            @Override
            public void onError(final Exception e) {
                postError(callback, e);
            }
        });
    }

    public static void deleteChatHistory(final Context context, final Chat chat, final Callback<Void> callback) {
        final int chat_id = chat.getId();

        synchronized (lock) {

            // wait for the wip messages that are still being sent
            Cursor cursor = query2(
                    context,
                    "messages",
                    messageColumns,
                    "chat_id = ? AND status = ?",
                    chat_id,
                    statusToInt(Message.Status.WIP)
            );

            if (cursor != null) {
                try {
                    // A single-permit semaphore that makes the loop wait for one WIP message at a
                    // time. The first acquire takes the permit. It is given back either by the
                    // queue's completion callback or straight away when the message is not queued.
                    // The second acquire then blocks until that release happens.
                    final Semaphore semaphore = new Semaphore(1);

                    while (cursor.moveToNext()) {

                        final Message message = messageFromCursor(cursor);

                        // This runs on the calling thread while holding lock. The caller therefore
                        // blocks until every WIP message of this chat has finished sending, and
                        // other lock users wait as well.
                        semaphore.acquireUninterruptibly();

                        // check if currently being sent
                        if (!ChatTaskQueue.cancelTask(message.getId(), new Runnable() {

                            @Override
                            public void run() {
                                semaphore.release();
                            }
                        })) {
                            // wasn't in queue and will never
                            semaphore.release();
                        }

                        // Acquiring and then releasing at once returns the permit to 1, so the
                        // next message starts from the same state.
                        semaphore.acquireUninterruptibly();
                        semaphore.release();
                    }

                } finally {
                    cursor.close();
                }
            }
        }

        // The row deletion and file cleanup run on a separate thread only after all WIP messages
        // above have finished. A sender therefore never finishes against a message row that is
        // already gone.
        new Thread(new ContextTask(context, "TOK.tv-ChatManager-DeleteChatHistory") {

            @Override
            protected void execute() {
                // delete messages from database
                delete2(
                        context,
                        "messages",
                        "chat_id = ?",
                        chat_id
                );

                // update chat's info on database
                chat.setMessages(0);
                chat.setUnread(0);

                updateChat(context, chat, "messages", "unread");

                updateUnreadCount(chat);

                notifyChatObservers(chat);

                // If a file in the chat's audio directory is playing on channel 4, playback is
                // stopped before the file is deleted.
                File dataDir = ChatAudioFiles.getChatDir(context, chat);
                if (dataDir.exists() && dataDir.isDirectory()) {
                    File[] files = dataDir.listFiles();
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            if (SoundPlayer.isPlaying(4, file.getAbsolutePath())) {
                                SoundPlayer.stopPlayback(4);
                            }

                            file.delete();
                        }
                    }

                    dataDir.delete();
                }

                postSuccess(callback);
            }
        }).start();
    }

    public static void deleteAllChats(final Context context, final Callback<Void> callback) {
        new Thread(new ContextTask(context, "TOK.tv-ChatManager-DeleteAllChats") {

            @Override
            protected void execute() {
                Cursor cursor = query2(
                        context,
                        "chats",
                        chatColumns,
                        null
                );

                if (cursor != null) {
                    try {
                        // Chats are deleted strictly one after another. Each deleteChat callback
                        // is delivered through mainHandler, so this background thread waits for
                        // the main looper to run it before moving to the next chat. If that thread
                        // is blocked, this loop is blocked too.
                        final Semaphore semaphore = new Semaphore(1);

                        while (cursor.moveToNext()) {

                            final Chat chat = chatFromCursor(cursor);

                            semaphore.acquireUninterruptibly();

                            deleteChat(context, chat, new Callback<Void>() {

                                @Override
                                public void onSuccess(final Void aVoid) {
                                    semaphore.release();
                                }

                                @Override
                                public void onError(final Exception e) {
                                    semaphore.release();
                                }
                            });

                            // This blocks until onSuccess or onError of the current deleteChat has
                            // released the permit. It then gives the permit back for the next
                            // iteration.
                            semaphore.acquireUninterruptibly();
                            semaphore.release();
                        }

                    } finally {
                        cursor.close();
                    }
                }

                // Success is reported even if some deleteChat calls failed, because the error
                // callback above only releases the semaphore.
                postSuccess(callback);
            }

        }).start();
    }

    public static void deleteMessage(final Context context, final Chat chat, final Message message) {
        final int message_id = message.getId();

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    // delete message from database
                    delete2(
                            context,
                            "messages",
                            "_id = ?",
                            message_id
                    );

                    // update chat's info on database
                    chat.setMessages(chat.getMessages() - 1);
                    // The chat's message count is decremented by one and its unread count is reset
                    // to 0. The reset happens whether or not the deleted message was unread.
                    chat.setUnread(0);

                    updateChat(context, chat, "messages", "unread");
                }

                updateUnreadCount(chat);

                notifyChatObservers(chat);
            }

        };

        // When the message is queued for sending or download, the row deletion waits until that
        // job finishes. Otherwise it runs at once on the calling thread.
        if (!ChatTaskQueue.cancelTask(message_id, task)) {
            task.run();
        }

        // The audio file is removed right away, even when the row deletion above is deferred. If
        // the file is playing on channel 4, playback is stopped first.
        if (message.getType() == Message.Type.AUDIO) {

            final Message.Content.AudioContent content = (Message.Content.AudioContent) message.getContent();
            if (content != null && content.getLocalPath() != null) {
                if (SoundPlayer.isPlaying(4, content.getLocalPath())) {
                    SoundPlayer.stopPlayback(4);
                }

                File file = new File(content.getLocalPath());
                file.delete();
            }
        }
    }

    /**
     * A group counts every stored member except the current user, and gives 0 when no user is
     * logged in. A private chat always counts 1.
     */
    private static int countRecipients(final Context context, final Chat chat) {
        int recipients_c = 0;

        if (Chat.Type.GROUP.equals(chat.getType())) {

            User currentUser = Session.getCurrentUser();
            List<GroupChatMember> members = getGroupMembers(context, chat.getId());

            if (currentUser != null) {
                for (GroupChatMember member : members) {
                    if (!currentUser.equals(member.getUser())) {
                        recipients_c += 1;
                    }
                }
            }

        } else {
            recipients_c += 1;
        }

        return recipients_c;
    }

    /**
     * The message row is inserted as WIP with OUT_NO_ACK, and the chat is updated, all inside
     * lock. The row and its id therefore exist before the sender job is enqueued.
     */
    public static void sendTextMessage(final Context context, final Chat chat, final String text) {
        final Message message;

        synchronized (lock) {

            Date now = new Date();

            Message.Content.TextContent content = new Message.Content.TextContent();
            content.setText(text);

            message = new Message();
            message.setChatId(chat.getId());
            message.setUser((User) null);
            message.setPid(StanzaIdUtil.newStanzaId());
            message.setTimestamp(now);
            message.setDirection(Message.Direction.OUT);
            message.setStatus(Message.Status.WIP);
            message.setDelivery(Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(countRecipients(context, chat));
            message.setType(Message.Type.TEXT);
            message.setContent(content);

            insertMessage(context, message);

            // update chat's info on database
            chat.setTimestamp(now);
            chat.setMessages(chat.getMessages() + 1);

            updateChat(context, chat, "ts", "messages");

        }

        // Dispatch, sound and recent-list updates run outside lock, so queue work and callbacks do
        // not hold it.
        dispatchOutgoingMessage(context, chat, message);

        notifyOutgoing(context, chat.getId());

        if (Chat.Type.GROUP.equals(chat.getType())) {
            RecentListManager.touchChat(chat);
        }
    }

    public static void sendPictureMessage(final Context context, final Chat chat, final String path, final int width, final int height, final int rotation, final byte[] thumbnail) {
        final Message message;

        synchronized (lock) {

            Date now = new Date();

            Message.Content.PictureContent content = new Message.Content.PictureContent();
            content.setLocalUrl(path);
            content.setLocalWidth(width);
            content.setLocalHeight(height);
            content.setLocalRotation(rotation);
            content.setThumbnailData(thumbnail);

            message = new Message();
            message.setChatId(chat.getId());
            message.setUser((User) null);
            message.setPid(StanzaIdUtil.newStanzaId());
            message.setTimestamp(now);
            message.setDirection(Message.Direction.OUT);
            message.setStatus(Message.Status.WIP);
            message.setDelivery(Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(countRecipients(context, chat));
            message.setType(Message.Type.PICTURE);
            message.setContent(content);

            insertMessage(context, message);

            // update chat's info on database
            chat.setTimestamp(now);
            chat.setMessages(chat.getMessages() + 1);

            updateChat(context, chat, "ts", "messages");
        }

        dispatchOutgoingMessage(context, chat, message);

        notifyOutgoing(context, chat.getId());

        if (Chat.Type.GROUP.equals(chat.getType())) {
            RecentListManager.touchChat(chat);
        }
    }

    public static void sendSoundMessage(final Context context, final Chat chat, final String iconUrl, final String soundUrl, final String name, final String author) {
        final Message message;

        synchronized (lock) {

            Date now = new Date();

            Message.Content.SoundContent content = new Message.Content.SoundContent();
            content.setIconUrl(iconUrl);
            content.setSoundUrl(soundUrl);
            content.setName(name);
            content.setAuthor(author);

            message = new Message();
            message.setChatId(chat.getId());
            message.setUser((User) null);
            message.setPid(StanzaIdUtil.newStanzaId());
            message.setTimestamp(now);
            message.setDirection(Message.Direction.OUT);
            message.setStatus(Message.Status.WIP);
            message.setDelivery(Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(countRecipients(context, chat));
            message.setType(Message.Type.SOUND);
            message.setContent(content);

            insertMessage(context, message);

            // update chat's info on database
            chat.setTimestamp(now);
            chat.setMessages(chat.getMessages() + 1);

            updateChat(context, chat, "ts", "messages");
        }

        dispatchOutgoingMessage(context, chat, message);

        notifyOutgoing(context, chat.getId());

        if (Chat.Type.GROUP.equals(chat.getType())) {
            RecentListManager.touchChat(chat);
        }
    }

    public static void sendAudioMessage(final Context context, final Chat chat, final String path, final String type, final long duration) {
        final Message message;

        synchronized (lock) {

            Date now = new Date();

            Message.Content.AudioContent content = new Message.Content.AudioContent();
            content.setLocalPath(path);
            content.setType(type);
            content.setDuration(duration);

            message = new Message();
            message.setChatId(chat.getId());
            message.setUser((User) null);
            message.setPid(StanzaIdUtil.newStanzaId());
            // The message timestamp is taken separately from now, so it can differ by a few
            // milliseconds from the chat timestamp.
            message.setTimestamp(new Date());
            message.setDirection(Message.Direction.OUT);
            message.setStatus(Message.Status.WIP);
            message.setDelivery(Message.Delivery.OUT_NO_ACK);
            message.setRecipientsCount(countRecipients(context, chat));
            message.setType(Message.Type.AUDIO);
            message.setContent(content);

            insertMessage(context, message);

            // update chat's info on database
            chat.setTimestamp(now);
            chat.setMessages(chat.getMessages() + 1);

            updateChat(context, chat, "ts", "messages");
        }

        dispatchOutgoingMessage(context, chat, message);

        notifyOutgoing(context, chat.getId());

        if (Chat.Type.GROUP.equals(chat.getType())) {
            RecentListManager.touchChat(chat);
        }
    }

    /**
     * A resend sets the row back to WIP with the current time, so it sorts as the newest message.
     * The chat's message count stays unchanged.
     */
    public static void resendMessage(final Context context, final Chat chat, final Message message) {
        synchronized (lock) {

            message.setStatus(Message.Status.WIP);
            message.setTimestamp(new Date());

            updateMessage(context, message, "status", "ts");
        }

        dispatchOutgoingMessage(context, chat, message);

        if (Chat.Type.GROUP.equals(chat.getType())) {
            RecentListManager.touchChat(chat);
        }
    }

    /**
     * Only the four content types have senders. A STATUS message passed here is not sent at all.
     */
    private static void dispatchOutgoingMessage(final Context context, final Chat chat, final Message message) {
        switch (message.getType()) {
            case TEXT: {
                ChatTaskQueue.enqueue(new TextSender(context, chat, message));
                break;
            }

            case PICTURE: {
                ChatTaskQueue.enqueue(new PhotoSender(context, chat, message));
                break;
            }

            case SOUND: {
                ChatTaskQueue.enqueue(new SoundSender(context, chat, message));
                break;
            }

            case AUDIO: {
                ChatTaskQueue.enqueue(new AudioUploadTask(context, chat, message));
                break;
            }
        }
    }

    /**
     * The invite is applied three ways. There is no local chat, so one is created and the group
     * joined with member status messages. The chat was left, so its data is refreshed and the
     * group rejoined without status messages. The chat is still joined, so nothing changes.
     */
    public static void joinGroupChatFromInvite(final Context context, final User user, final String groupId, final String groupSubject, final String groupPictureUrl, final String groupPicturePath, final String groupPassword, final Date lastMessageTimestamp) {

        Chat chat = getGroupChat(context, groupId, false);
        if (chat == null) {

            final Chat newChat = new Chat();
            newChat.setType(Chat.Type.GROUP);
            newChat.setUser((User) null);
            newChat.setGroupId(groupId);
            newChat.setGroupSubject(groupSubject);
            newChat.setGroupPictureUrl(groupPictureUrl);
            newChat.setGroupPicturePath(groupPicturePath);
            newChat.setGroupPassword(groupPassword);
            newChat.setGroupLeft(false);
            newChat.setTimestamp(new Date());
            newChat.setMessages(0);
            newChat.setUnread(0);
            newChat.setLastMessageTimestamp(lastMessageTimestamp);


            try {
                insertChat(context, newChat);

            } catch (final Exception e) {
                Log.e(TokTvConfig.chatLogTag, "unable to insert new group chat on db", e);
                return;
            }

            updateUnreadCount(newChat);

            final TokTvClient client = TokTvClient.getInstance();

            // The member sync and the recent-list update run only after the join call succeeds. A
            // failure here is only logged, so the local chat row stays.
            client.bookmarkAndJoinGroup(groupId, groupSubject, groupPassword, lastMessageTimestamp, new TokTvClient.Callback<Void, Exception>() {

                @Override
                public void onError(final Exception e) {
                    Log.e(TokTvConfig.chatLogTag, "unable to join group chat on invite", e);
                }

                @Override
                public void onSuccess(final Void result) {
                    client.fetchGroupMembersAsync(groupId, new TokTvClient.Callback<Collection<MUCUser>, Exception>() {

                        @Override
                        public void onError(final Exception e) {
                            Log.e(TokTvConfig.chatLogTag, "unable to retrieve group chat members", e);
                        }

                        @Override
                        public void onSuccess(final Collection<MUCUser> users) {
                            syncGroupMembers(context, newChat, users, true);
                        }
                    });

                    RecentListManager.touchChat(newChat);
                }
            });

        } else if (chat.isGroupLeft()) {
            // A rejoin overwrites subject, picture, password and ts, and clears group_left.
            // Message and unread counts stay unchanged.
            chat.setGroupSubject(groupSubject);
            chat.setGroupPictureUrl(groupPictureUrl);
            chat.setGroupPicturePath(groupPicturePath);
            chat.setGroupPassword(groupPassword);
            chat.setGroupLeft(false);
            chat.setTimestamp(new Date());
            chat.setLastMessageTimestamp(lastMessageTimestamp);

            updateChat(context, chat, "group_subject", "picture_url", "picture_path", "group_password", "group_left", "ts");

            updateUnreadCount(chat);

            final TokTvClient client = TokTvClient.getInstance();

            client.joinGroup(groupId, groupPassword, lastMessageTimestamp, new TokTvClient.Callback<Void, Exception>() {

                @Override
                public void onError(final Exception e) {
                    Log.e(TokTvConfig.chatLogTag, "unable re-join group chat on invite", e);
                }

                @Override
                public void onSuccess(final Void result) {

                    client.fetchGroupMembersAsync(groupId, new TokTvClient.Callback<Collection<MUCUser>, Exception>() {

                        @Override
                        public void onSuccess(final Collection<MUCUser> users) {
                            syncGroupMembers(context, chat, users, false);
                        }

                        @Override
                        public void onError(final Exception e) {
                            Log.e(TokTvConfig.chatLogTag, "unable to retrieve group chat members", e);
                        }
                    });

                    RecentListManager.touchChat(chat);
                }
            });
        }
    }

    public static void updateGroupSubject(final Context context, final String groupId, @Nullable final User user, final String groupSubject, @Nullable final Date date) {
        Chat chat = getGroupChat(context, groupId, false);
        if (chat != null) {
            String newSubject = StringUtils.nullToEmpty(groupSubject).trim();
            String oldSubject = StringUtils.nullToEmpty(chat.getGroupSubject()).trim();

            List<String> changedFields = new ArrayList<>();

            // The subjects are compared after trimming, with null treated as empty. A change that
            // only adds whitespace is therefore ignored. The stored subject is the untrimmed
            // value, while the status message shows the trimmed one.
            if (!newSubject.equals(oldSubject)) {

                // update chat subject
                chat.setGroupSubject(groupSubject);
                changedFields.add("group_subject");

                // move chat timestamps forward
                if (user != null && date != null) {
                    // Timestamps move only when both a user and a date are known, and only
                    // forward. Anonymous changes keep the chat's position in the list.
                    Date chatTimestamp = chat.getTimestamp();
                    if (chatTimestamp == null || date.after(chatTimestamp)) {
                        chat.setTimestamp(date);
                        changedFields.add("ts");
                    }

                    Date lastMessageTimestamp = chat.getLastMessageTimestamp();
                    if (lastMessageTimestamp == null || date.after(lastMessageTimestamp)) {
                        chat.setLastMessageTimestamp(date);
                        changedFields.add("lm_ts");
                    }
                }

                updateChat(context, chat, changedFields.toArray(new String[changedFields.size()]));

                // insert status message to chat
                int code;
                Message.Content.Status.Param[] params;

                if (user != null) {
                    code = ChatStatusMessage.SUBJECT_CHANGE.getCode();
                    params = new Message.Content.Status.Param[2];
                    params[0] = new Message.Content.Status.Param();
                    params[0].setType(Message.Content.Status.Param.Type.USER);
                    params[0].setValue(user.getJid());
                    params[1] = new Message.Content.Status.Param();
                    params[1].setType(Message.Content.Status.Param.Type.TEXT);
                    params[1].setValue(newSubject);

                } else {
                    code = ChatStatusMessage.SUBJECT_CHANGE_ANONYMOUS.getCode();
                    params = new Message.Content.Status.Param[] {new Message.Content.Status.Param()};
                    params[0].setType(Message.Content.Status.Param.Type.TEXT);
                    params[0].setValue(newSubject);
                }

                // An anonymous change, where user is null, produces a silent status message. Its
                // time falls back to now when no date is given.
                insertStatusMessage(
                        context,
                        null,
                        groupId,
                        null,
                        date != null ? date : new Date(),
                        code,
                        params,
                        true,
                        user == null
                );
            }
        }
    }

    /**
     * An existing member only has a changed role updated, and no status message is added. A new
     * member gets a MEMBER_ADDED status message.
     */
    public static void addMember(final Context context, final String groupId, final User user, final GroupChatMember.Role role) {
        Chat chat = getGroupChat(context, groupId, false);
        if (chat != null) {

            GroupChatMember member = getGroupMember(context, chat.getId(), user);
            if (member == null) {
                member = new GroupChatMember();
                member.setChatId(chat.getId());
                member.setUser(user);
                member.setRole(role);

                insertMember(context, member);

                int code = ChatStatusMessage.MEMBER_ADDED.getCode();
                Message.Content.Status.Param[] params = {new Message.Content.Status.Param()};
                params[0].setType(Message.Content.Status.Param.Type.USER);
                params[0].setValue(user.getJid());

                insertStatusMessage(
                        context,
                        null,
                        groupId,
                        null,
                        new Date(),
                        code,
                        params,
                        true,
                        false
                );

            } else if (!role.equals(member.getRole())) {
                member.setRole(role);
                updateMemberRole(context, member, "role");
            }
        }
    }

    /**
     * Nothing happens when the user is not a stored member, so a repeated removal adds no second
     * status message.
     */
    public static void removeMember(final Context context, final String groupId, final User user) {
        Chat chat = getGroupChat(context, groupId, false);
        if (chat != null) {

            GroupChatMember member = getGroupMember(context, chat.getId(), user);
            if (member != null) {
                delete2(
                        context,
                        "group_chat_members",
                        "_id = ?",
                        member.getId()
                );

                int code = ChatStatusMessage.MEMBER_REMOVED.getCode();
                Message.Content.Status.Param[] params = {new Message.Content.Status.Param()};
                params[0].setType(Message.Content.Status.Param.Type.USER);
                params[0].setValue(user.getJid());

                insertStatusMessage(
                        context,
                        null,
                        groupId,
                        null,
                        new Date(),
                        code,
                        params,
                        true,
                        false
                );
            }
        }
    }

    /**
     * Status codes must be positive, otherwise the message is only logged. groupId takes
     * precedence over user. A missing group chat drops the message silently, while a missing
     * private chat is created. If both groupId and user are null, a RuntimeException is thrown.
     */
    private static void insertStatusMessage(final Context context, final String pid, final String groupId, final User user, final Date date, final int code, final Message.Content.Status.Param[] params, final boolean isUnreadMessage, final boolean silent) {
        if (code > 0) {

            // get chat object by sender
            Chat chat;

            synchronized (lock) {

                if (groupId != null) {
                    chat = getGroupChat(context, groupId, false);

                } else if (user != null) {
                    chat = getPrivateChat(context, user, true);

                } else {
                    throw new RuntimeException("wrong call to method, both groupId and userId are null");
                }

                if (chat == null) {
                    return;
                }

                // create status message object
                Message.Content.Status content = new Message.Content.Status();
                content.setCode(code);
                content.setParams(params);

                Message message = new Message();
                message.setChatId(chat.getId());
                message.setUser(user);
                message.setPid(pid);
                message.setDirection(Message.Direction.STATUS);
                message.setTimestamp(date);
                message.setStatus(Message.Status.OK);
                message.setDelivery(null);
                message.setRecipientsCount(0);
                message.setType(Message.Type.STATUS);
                message.setContent(content);

                insertMessage(context, message);

                // update chat's info on database
                if (date.after(chat.getTimestamp())) {
                    // The chat timestamp only moves forward, so an event that arrives late does
                    // not pull the chat down the ts DESC list.
                    chat.setTimestamp(date);
                }

                // Status messages always count as unread, whatever isUnreadMessage says.
                chat.setMessages(chat.getMessages() + 1);
                chat.setUnread(chat.getUnread() + 1);

                // lm_ts is advanced only when isUnreadMessage is false. Every current caller
                // passes true, so status messages leave lm_ts unchanged.
                if (!isUnreadMessage) {
                    if (chat.getLastMessageTimestamp() == null || date.after(chat.getLastMessageTimestamp())) {
                        chat.setLastMessageTimestamp(date);
                    }
                }

                updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            }

            notifyNewMessage(context, chat, silent);

            if (Chat.Type.GROUP.equals(chat.getType())) {
                RecentListManager.touchChat(chat);
            }

        } else {
            Log.w(TokTvConfig.chatLogTag, "invalid status message received: code=" + code);
        }
    }

    /**
     * Empty or null text is rejected and logged. date must not be null, because it is compared
     * with the chat timestamp and stored as milliseconds.
     */
    public static void receiveTextMessage(final Context context, final String pid, final String groupId, final User user, final Date date, final String text, final boolean silent) {
        if (text != null && text.length() > 0) {

            // get chat object by sender
            Chat chat;

            synchronized (lock) {

                if (groupId != null) {
                    chat = getGroupChat(context, groupId, false);

                } else if (user != null) {
                    chat = getPrivateChat(context, user, true);

                } else {
                    throw new RuntimeException("wrong call to method, both groupId and userId are null");
                }

                if (chat == null) {
                    return;
                }

                // create & insert message object
                Message.Content.TextContent content = new Message.Content.TextContent();
                content.setText(text);

                Message message = new Message();
                message.setChatId(chat.getId());
                message.setUser(user);
                message.setPid(pid);
                message.setDirection(Message.Direction.IN);
                message.setTimestamp(date);
                message.setStatus(Message.Status.OK);
                message.setDelivery(Message.Delivery.IN_NO_ACK);
                message.setRecipientsCount(0);
                message.setType(Message.Type.TEXT);
                message.setContent(content);

                insertMessage(context, message);

                // update chat's info on database
                if (date.after(chat.getTimestamp())) {
                    chat.setTimestamp(date);
                }

                // Every received message adds one to both messages and unread. markChatRead later
                // resets unread to 0.
                chat.setMessages(chat.getMessages() + 1);
                chat.setUnread(chat.getUnread() + 1);

                // lm_ts, like ts, only moves forward. A null value is replaced by the first
                // message date.
                if (chat.getLastMessageTimestamp() == null || date.after(chat.getLastMessageTimestamp())) {
                    chat.setLastMessageTimestamp(date);
                }

                updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            }

            notifyNewMessage(context, chat, silent);

            if (Chat.Type.GROUP.equals(chat.getType())) {
                RecentListManager.touchChat(chat);
            }

        } else {
            Log.w(TokTvConfig.chatLogTag, "invalid text message received: text=" + text);
        }
    }

    public static void receivePictureMessage(final Context context, final String pid, final String groupId, final User user, final Date date, final String url, final String linkUrl, final int width, final int height, final byte[] thumbnail, final boolean silent) {

        // A picture is accepted only with a non-empty url and a width and height of at least 1.
        // Anything else is logged and dropped.
        if (url != null && url.length() > 0 && width >= 1 && height >= 1) {
            Chat chat;
            Message message;

            synchronized (lock) {

                // get chat object by sender
                if (groupId != null) {
                    chat = getGroupChat(context, groupId, false);

                } else if (user != null) {
                    chat = getPrivateChat(context, user, true);

                } else {
                    throw new RuntimeException("wrong call to method, both groupId and userId are null");
                }

                if (chat == null) {
                    return;
                }

                // create & insert message object
                Message.Content.PictureContent content = new Message.Content.PictureContent();
                content.setRemoteUrl(url);
                content.setRemoteWidth(width);
                content.setRemoteHeight(height);
                content.setLinkUrl(linkUrl);
                content.setThumbnailData(thumbnail);

                message = new Message();
                message.setChatId(chat.getId());
                message.setUser(user);
                message.setPid(pid);
                message.setDirection(Message.Direction.IN);
                message.setTimestamp(date);
                // Incoming pictures, sounds and audio are stored as WIP. For pictures and audio
                // the status changes once the download job enqueued below runs.
                message.setStatus(Message.Status.WIP);
                message.setDelivery(Message.Delivery.IN_NO_ACK);
                message.setRecipientsCount(0);
                message.setType(Message.Type.PICTURE);
                message.setContent(content);

                insertMessage(context, message);

                // update chat's info on database
                if (date.after(chat.getTimestamp())) {
                    chat.setTimestamp(date);
                }

                chat.setMessages(chat.getMessages() + 1);
                chat.setUnread(chat.getUnread() + 1);

                if (chat.getLastMessageTimestamp() == null || date.after(chat.getLastMessageTimestamp())) {
                    chat.setLastMessageTimestamp(date);
                }

                updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            }

            notifyNewMessage(context, chat, silent);

            downloadIncomingMedia(context, chat, message);

            if (Chat.Type.GROUP.equals(chat.getType())) {
                RecentListManager.touchChat(chat);
            }

        } else {
            Log.w(TokTvConfig.chatLogTag, "invalid picture message received: src=" + url + ", url=" + linkUrl + ", width=" + width + ", height=" + height + ", thumbnail=" + Arrays.toString(thumbnail));
        }
    }

    public static void receiveSoundMessage(final Context context, final String pid, final String groupId, final User user, final Date date, final String iconUrl, final String soundUrl, final String name, final String author, final boolean silent) {
        if (iconUrl != null && iconUrl.length() > 0 && soundUrl != null && soundUrl.length() > 0) {

            // get chat object by sender
            Chat chat;

            synchronized (lock) {

                if (groupId != null) {
                    chat = getGroupChat(context, groupId, false);

                } else if (user != null) {
                    chat = getPrivateChat(context, user, true);

                } else {
                    throw new RuntimeException("wrong call to method, both groupId and userId are null");
                }

                if (chat == null) {
                    return;
                }

                // create & insert message object
                Message.Content.SoundContent content = new Message.Content.SoundContent();
                content.setIconUrl(iconUrl);
                content.setSoundUrl(soundUrl);
                content.setName(name);
                content.setAuthor(author);

                Message message = new Message();
                message.setChatId(chat.getId());
                message.setUser(user);
                message.setPid(pid);
                message.setDirection(Message.Direction.IN);
                message.setTimestamp(date);
                message.setStatus(Message.Status.WIP);
                message.setDelivery(Message.Delivery.IN_NO_ACK);
                message.setRecipientsCount(0);
                message.setType(Message.Type.SOUND);
                message.setContent(content);

                insertMessage(context, message);

                // update chat's info on database
                if (date.after(chat.getTimestamp())) {
                    chat.setTimestamp(date);
                }

                chat.setMessages(chat.getMessages() + 1);
                chat.setUnread(chat.getUnread() + 1);

                if (chat.getLastMessageTimestamp() == null || date.after(chat.getLastMessageTimestamp())) {
                    chat.setLastMessageTimestamp(date);
                }

                updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            }

            notifyNewMessage(context, chat, silent);

            if (Chat.Type.GROUP.equals(chat.getType())) {
                RecentListManager.touchChat(chat);
            }

        } else {
            Log.w(TokTvConfig.chatLogTag, "invalid sound message received: iconUrl=" + iconUrl + ", soundUrl=" + soundUrl);
        }
    }

    public static void receiveAudioMessage(final Context context, final String pid, final String groupId, final User user, final Date date, final String url, final String type, final long duration, final boolean silent) {
        if (url != null && url.length() > 0) {

            Chat chat;
            Message message;
            synchronized (lock) {

                // get chat object by sender
                if (groupId != null) {
                    chat = getGroupChat(context, groupId, false);

                } else if (user != null) {
                    chat = getPrivateChat(context, user, true);

                } else {
                    throw new RuntimeException("wrong call to method, both groupId and userId are null");
                }

                if (chat == null) {
                    return;
                }

                // create & insert message object
                Message.Content.AudioContent content = new Message.Content.AudioContent();
                content.setRemoteUrl(url);
                content.setType(type);
                content.setDuration(duration);

                message = new Message();
                message.setChatId(chat.getId());
                message.setUser(user);
                message.setPid(pid);
                message.setDirection(Message.Direction.IN);
                message.setTimestamp(date);
                message.setStatus(Message.Status.WIP);
                message.setDelivery(Message.Delivery.IN_NO_ACK);
                message.setRecipientsCount(0);
                message.setType(Message.Type.AUDIO);
                message.setContent(content);

                insertMessage(context, message);

                // update chat's info on database
                if (date.after(chat.getTimestamp())) {
                    chat.setTimestamp(date);
                }

                chat.setMessages(chat.getMessages() + 1);
                chat.setUnread(chat.getUnread() + 1);

                if (chat.getLastMessageTimestamp() == null || date.after(chat.getLastMessageTimestamp())) {
                    chat.setLastMessageTimestamp(date);
                }

                updateChat(context, chat, "ts", "messages", "unread", "lm_ts");
            }

            // Audio enqueues its download before notifying, while pictures notify first. Either
            // way both happen outside lock.
            downloadIncomingMedia(context, chat, message);

            notifyNewMessage(context, chat, silent);

            if (Chat.Type.GROUP.equals(chat.getType())) {
                RecentListManager.touchChat(chat);
            }

        } else {
            Log.w(TokTvConfig.chatLogTag, "invalid audio message received: url=" + url + ", type=" + type + ", duration=" + duration);
        }
    }

    /**
     * The unread cache and observers are always updated. Sound and vibration are used only when an
     * activity is present and silent is false. Without an activity, a system notification is shown
     * even for silent messages.
     */
    private static void notifyNewMessage(final Context context, final Chat chat, final boolean silent) {
        // syncGroupMembers is called with false here, so a rejoin adds no member status messages.
        updateUnreadCount(chat);

        notifyChatObservers(chat);

        if (TokTvEngine.getInstance().getActivity() != null) {
            if (!silent) {
                // vibrate
                VibrationUtils.vibrateUnlessSilent(context);

                // play sound
                notifyIncoming(context, chat.getId());
            }

        } else {
            SystemNotification.showNotification(
                    context,
                    SystemNotification.Type.MESSAGE,
                    context.getApplicationInfo().icon,
                    context.getString(context.getApplicationInfo().labelRes),
                    context.getString(R.string.toktv_notification_new_message),
                    (Uri) null,
                    new long[] { 0, 250 },
                    TokTvEngine.getInstance().getIntent()
            );
        }
    }

    public static void markMessageDisplayed(final Context context, final String groupId, final User user, final Date date, final String pid) {
        // A displayed notice without a sender user is ignored. Group notices need an existing
        // chat, while a private notice creates the private chat if it is missing.
        if (user != null) {
            synchronized (lock) {
                Chat chat;

                if (groupId != null) {
                    chat = getGroupChat(context, groupId, false);

                } else {
                    chat = getPrivateChat(context, user, true);
                }

                if (chat != null) {

                    Message message = null;

                    // Only outgoing messages of this chat are matched by pid. An incoming or
                    // status message with the same pid is never marked.
                    Cursor cursor = query2(
                            context,
                            "messages",
                            messageColumns,
                            "chat_id = " + chat.getId() + " AND direction = " + directionToInt(Message.Direction.OUT) + " AND pid = ?",
                            pid
                    );

                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                message = messageFromCursor(cursor);
                            }

                        } finally {
                            cursor.close();
                        }
                    }

                    if (message != null) {
                        int eliminated = 0;
                        int current = 0;

                        cursor = query2(
                                context,
                                "message_markers",
                                markerColumns,
                                "message_id = " + message.getId()
                        );

                        if (cursor != null) {
                            // This count includes markers of every type for this message, not only
                            // DISPLAYED ones.
                            current = cursor.getCount();

                            try {
                                while (cursor.moveToNext()) {
                                    MessageMarker marker = markerFromCursor(cursor);
                                    // At most one marker per user is kept. A repeated displayed
                                    // notice from the same user adds nothing and cannot push the
                                    // count towards recipients_c.
                                    if (user.equals(marker.getUser())) {
                                        eliminated = 1;
                                        break;
                                    }
                                }

                            } finally {
                                cursor.close();
                            }
                        }

                        if (eliminated == 0) {
                            MessageMarker marker = new MessageMarker();
                            marker.setMessageId(message.getId());
                            marker.setType(MessageMarker.Type.DISPLAYED);
                            marker.setUser(user);
                            marker.setTimestamp(date == null ? new Date() : date);

                            insertMarker(context, marker);

                            if (!Message.Delivery.OUT_DISPLAYED.equals(message.getDelivery())) {
                                // current is the number of markers stored for this message before
                                // the new one is inserted, so current + 1 counts this reader too.
                                // For example, with recipients_c = 3 and two earlier readers, 2 +
                                // 1 >= 3 marks the message OUT_DISPLAYED. A private chat has
                                // recipients_c = 1, so its first marker is enough. With
                                // recipients_c = 0 the first marker also satisfies the test.
                                if (current + 1 >= message.getRecipientsCount()) {
                                    message.setDelivery(Message.Delivery.OUT_DISPLAYED);
                                    updateMessage(context, message, "delivery");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The status is reset to WIP if needed, so a failed or finished download can be retried
     * through this method. Types other than PICTURE and AUDIO are ignored.
     */
    public static void downloadIncomingMedia(final Context context, final Chat chat, final Message message) {
        switch (message.getType()) {
            case PICTURE: {
                if (message.getStatus() != Message.Status.WIP) {
                    message.setStatus(Message.Status.WIP);
                    updateMessage(context, message, "status");
                }

                ChatTaskQueue.enqueue(new PictureDownloadTask(context, chat, message));
                break;
            }

            case AUDIO: {
                if (message.getStatus() != Message.Status.WIP) {
                    message.setStatus(Message.Status.WIP);
                    updateMessage(context, message, "status");
                }

                ChatTaskQueue.enqueue(new AudioDownloadTask(context, chat, message));
                break;
            }
        }
    }

    /**
     * This reconciles the local group chats with the server bookmarks. Each bookmark is either
     * matched to an existing chat or left in missingChats to be created at the end. A local group
     * chat that has no bookmark is marked as left.
     */
    public static void syncBookmarks(final Context context, final Collection<BookmarkedConference> bookmarks) {
        Set<BookmarkedConference> missingChats = new HashSet<>();

        if (bookmarks != null) {
            missingChats.addAll(bookmarks);
        }

        Cursor cursor = query2(
                context,
                "chats",
                chatColumns,
                "type = ?",
                chatTypeToInt(Chat.Type.GROUP)
        );

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Chat chat = chatFromCursor(cursor);
                    BookmarkedConference bookmark = null;
                    // Bookmarks are matched by the exact group id string, without trimming. The
                    // missing-bookmark loop further down trims before creating a chat.
                    for (BookmarkedConference bookmarkedConference : missingChats) {
                        if (chat.getGroupId().equals(bookmarkedConference.getJid())) {
                            bookmark = bookmarkedConference;
                            break;
                        }
                    }

                    if (bookmark == null) {
                        if (!chat.isGroupLeft()) {
                            chat.setGroupLeft(true);
                            updateChat(context, chat, "group_left");
                        }

                    } else {
                        missingChats.remove(bookmark);

                        // autoJoin maps to "not left". Passwords are compared with null treated as
                        // empty, so null and an empty password count as equal.
                        boolean bookmark_groupJoined = bookmark.isAutoJoin();
                        boolean headchat_groupJoined = !chat.isGroupLeft();

                        String bookmark_groupPassword = StringUtils.nullToEmpty(bookmark.getPassword());
                        String headchat_groupPassword = StringUtils.nullToEmpty(chat.getGroupPassword());

                        // Both fields are written together whenever either one differs. The stored
                        // password becomes the empty string if the bookmark had none.
                        if (bookmark_groupJoined != headchat_groupJoined || !bookmark_groupPassword.equals(headchat_groupPassword)) {
                            chat.setGroupLeft(!bookmark_groupJoined);
                            chat.setGroupPassword(bookmark_groupPassword);

                            updateChat(context, chat, "group_left", "group_password");
                        }
                    }
                }

            } finally {
                cursor.close();
            }
        }

        // Bookmarks whose jid is blank after trimming are skipped. The rest create a group chat
        // row with the bookmark's name and password, and no status message is added.
        for (BookmarkedConference bookmark : missingChats) {
            String groupId = StringUtils.nullToEmpty(bookmark.getJid()).trim();
            if (groupId.length() > 0) {
                boolean groupLeft = !bookmark.isAutoJoin();
                String groupSubject = StringUtils.nullToEmpty(bookmark.getName()).trim();
                String groupPassword = StringUtils.nullToEmpty(bookmark.getPassword()).trim();

                Chat chat = getGroupChat(context, groupId, true);
                assert chat != null;
                chat.setGroupLeft(groupLeft);
                chat.setGroupSubject(groupSubject);
                chat.setGroupPassword(groupPassword);

                updateChat(context, chat, "group_left", "group_subject", "group_password");
            }
        }
    }

    /**
     * The member table is brought in line with users. Matching entries stay, new users are
     * inserted, and entries no longer present are deleted. When insertStatusMessage is true, each
     * change also adds a silent MEMBER_ADDED or MEMBER_REMOVED status message.
     */
    public static void syncGroupMembers(final Context context, final Chat chat, final Collection<MUCUser> users, boolean insertStatusMessage) {
        int chat_id = chat.getId();

        // This list starts with every stored member. Whatever is still in it after the loop no
        // longer appears on the server.
        List<GroupChatMember> remove = getGroupMembers(context, chat_id);

        for (MUCUser mucUser : users) {
            GroupChatMember member = new GroupChatMember();
            member.setChatId(chat_id);
            member.setUser(mucUser.getUser());

            switch (mucUser.getRole()) {
                case ADMIN: {
                    member.setRole(GroupChatMember.Role.ADMIN);
                    break;
                }

                default: {
                    member.setRole(GroupChatMember.Role.MEMBER);
                    break;
                }
            }

            // Matching relies on GroupChatMember.equals. An entry that matches is kept as it is,
            // and one that does not is inserted as a new row.
            if (!remove.remove(member)) {
                insertMember(context, member);

                if (insertStatusMessage) {
                    int code = ChatStatusMessage.MEMBER_ADDED.getCode();
                    Message.Content.Status.Param[] params = {new Message.Content.Status.Param()};
                    params[0].setType(Message.Content.Status.Param.Type.USER);
                    params[0].setValue(mucUser.getUser().getJid());

                    insertStatusMessage(
                            context,
                            null,
                            chat.getGroupId(),
                            null,
                            new Date(),
                            code,
                            params,
                            true,
                            true
                    );
                }
            }
        }

        for (GroupChatMember member : remove) {
            delete2(context, "group_chat_members", "_id = ?", member.getId());

            if (insertStatusMessage) {
                int code = ChatStatusMessage.MEMBER_REMOVED.getCode();
                Message.Content.Status.Param[] params = {new Message.Content.Status.Param()};
                params[0].setType(Message.Content.Status.Param.Type.USER);
                params[0].setValue(member.getUser().getJid());

                insertStatusMessage(
                        context,
                        null,
                        chat.getGroupId(),
                        null,
                        new Date(),
                        code,
                        params,
                        true,
                        true
                );
            }
        }
    }

    /**
     * The new row id is copied back into chat. If the insert returns no usable URI, insert2
     * reports 0 as the id.
     */
    private static void insertChat(final Context context, final Chat chat) {
        ContentValues values = new ContentValues();
        values.put("type", chatTypeToInt(chat.getType()));
        values.put("group_id", chat.getGroupId());
        values.put("user_id", userToId(chat.getUser()));
        values.put("group_subject", chat.getGroupSubject());
        values.put("picture_url", chat.getGroupPictureUrl());
        values.put("picture_path", chat.getGroupPicturePath());
        values.put("group_password", chat.getGroupPassword());
        values.put("group_left", chat.isGroupLeft() ? 1 : 0);
        values.put("ts", chat.getTimestamp().getTime());
        values.put("unread", chat.getUnread());

        chat.setId(insert2(context, "chats", values));
    }

    /**
     * Only the named fields are written, and unknown names are skipped. Chat listeners are
     * notified after every call.
     */
    private static void updateChat(final Context context, final Chat chat, String... fields) {
        ContentValues values = new ContentValues();
        for (String field : fields) {
            switch (field) {
                case "group_subject": {
                    values.put(field, chat.getGroupSubject());
                    break;
                }

                case "picture_url": {
                    values.put(field, chat.getGroupPictureUrl());
                    break;
                }

                case "picture_path": {
                    values.put(field, chat.getGroupPicturePath());
                    break;
                }

                case "group_password": {
                    values.put(field, chat.getGroupPassword());
                    break;
                }

                case "group_left": {
                    values.put(field, chat.isGroupLeft() ? 1 : 0);
                    break;
                }

                case "ts": {
                    values.put(field, chat.getTimestamp().getTime());
                    break;
                }

                case "messages": {
                    values.put(field, chat.getMessages());
                    break;
                }

                case "unread": {
                    values.put(field, chat.getUnread());
                    break;
                }

                case "lm_ts": {
                    values.put(field, chat.getLastMessageTimestamp() != null ? chat.getLastMessageTimestamp().getTime() : null);
                    break;
                }
            }
        }

        // Chat listeners are notified after the update returns, whatever its result.
        update2(context, "chats", values, "_id = ?", chat.getId());

        notifyChatListeners(chat.getId());
    }

    private static void insertMessage(final Context context, final Message message) {
        ContentValues values = new ContentValues();
        values.put("pid", message.getPid());
        values.put("chat_id", message.getChatId());
        values.put("user_id", userToId(message.getUser()));
        values.put("direction", directionToInt(message.getDirection()));
        values.put("ts", message.getTimestamp().getTime());
        values.put("status", statusToInt(message.getStatus()));
        values.put("delivery", deliveryToInt(message.getDelivery()));
        values.put("recipients_c", message.getRecipientsCount());
        values.put("type", messageTypeToInt(message.getType()));
        values.put("content", contentToString(message.getContent()));

        Uri uri = context.getContentResolver().insert(chatsUri(context, "messages"), values);
        // The new id is taken from the last path segment of the row URI that the provider returns.
        message.setId(Integer.parseInt(uri.getLastPathSegment()));
    }

    private static void updateMessage(final Context context, final Message message, String... fields) {
        ContentValues values = new ContentValues();
        for (String field : fields) {
            switch (field) {
                case "ts": {
                    values.put(field, message.getTimestamp().getTime());
                    break;

                }

                case "status": {
                    values.put(field, statusToInt(message.getStatus()));
                    break;
                }

                case "content": {
                    values.put(field, contentToString(message.getContent()));
                    break;
                }

                case "delivery": {
                    values.put(field, deliveryToInt(message.getDelivery()));
                    break;
                }
            }
        }

        update2(context, "messages", values, "_id = ?", message.getId());

        notifyMessageListeners(message.getId());
    }

    private static void insertMarker(final Context context, final MessageMarker marker) {
        ContentValues values = new ContentValues();
        values.put("message_id", marker.getMessageId());
        values.put("type", markerTypeToInt(marker.getType()));
        values.put("user_id", userToId(marker.getUser()));
        values.put("ts", marker.getTimestamp().getTime());

        Uri uri = context.getContentResolver().insert(chatsUri(context, "message_markers"), values);
        marker.setId(Integer.parseInt(uri.getLastPathSegment()));
    }

    private static void updateMemberRole(final Context context, final GroupChatMember member, String... fields) {
        ContentValues values = new ContentValues();
        for (String field : fields) {
            switch (field) {
                case "role": {
                    values.put(field, roleToInt(member.getRole()));
                    break;
                }
            }
        }

        update2(context, "group_chat_members", values, "_id = ?", member.getId());

        notifyChatListeners(member.getChatId());
    }

    private static void insertMember(final Context context, final GroupChatMember member) {
        ContentValues values = new ContentValues();
        values.put("chat_id", member.getChatId());
        values.put("user_id", member.getUser().getJid());
        values.put("role", roleToInt(member.getRole()));

        member.setId(insert2(context, "group_chat_members", values));

        notifyChatListeners(member.getChatId());
    }

    /**
     * The integers written by the ...ToInt methods are persisted in the database and read back by
     * the matching ...FromInt methods. Both sides, and any loader where clause built from them,
     * must change together, or existing rows will decode wrongly.
     */
    private static int chatTypeToInt(final Chat.Type type) {
        switch (type) {
            case PRIVATE: {
                return 1;
            }

            case GROUP: {
                return 2;
            }
        }

        return -1;
    }

    private static String userToId(final User user) {
        return user != null ? user.getJid() : null;
    }

    private static int directionToInt(final Message.Direction direction) {
        switch (direction) {
            case STATUS: {
                return 0;
            }

            case IN: {
                return 1;
            }

            case OUT: {
                return 2;
            }
        }

        return -1;
    }

    private static int statusToInt(final Message.Status status) {
        switch (status) {
            case WIP: {
                return 0;
            }

            case OK: {
                return 1;
            }

            case ERROR: {
                return 2;
            }
        }

        return -1;
    }

    private static int deliveryToInt(final Message.Delivery delivery) {
        // A null delivery, as used for status messages, is stored as 0. An enum value without a
        // case here is stored as -1, and deliveryFromInt reads -1 back as null.
        if (delivery != null) {
            switch (delivery) {
                case OUT_NO_ACK:
                case IN_NO_ACK: {
                    return 0;
                }

                case OUT_DISPLAYED: {
                    return 2;
                }

                case IN_DISPLAYED_PENDING: {
                    return 3;
                }

                case IN_DISPLAYED_NOTIFIED: {
                    return 4;
                }
            }

            return -1;
        }

        return 0;
    }

    private static int messageTypeToInt(final Message.Type type) {
        switch (type) {
            case TEXT: {
                return 1;
            }

            case PICTURE: {
                return 2;
            }

            case SOUND: {
                return 3;
            }

            case AUDIO: {
                return 4;
            }

            case STATUS: {
                return 0;
            }
        }

        return -1;
    }

    private static String contentToString(final Message.Content content) {
        // Text content is stored raw, and the other content types as JSON. Null or unknown content
        // is stored as an empty string.
        return content instanceof Message.Content.TextContent ?
                textContentToString((Message.Content.TextContent) content) :
                content instanceof Message.Content.Status ?
                        statusContentToJson((Message.Content.Status) content) :
                        content instanceof Message.Content.PictureContent ?
                                pictureContentToJson((Message.Content.PictureContent) content) :
                                content instanceof Message.Content.SoundContent ?
                                        soundContentToJson((Message.Content.SoundContent) content) :
                                        content instanceof Message.Content.AudioContent ?
                                                audioContentToJson((Message.Content.AudioContent) content) :
                                                "";
    }

    private static String textContentToString(final Message.Content.TextContent content) {
        return content.getText();
    }

    /**
     * params is left out when there are none. Every type other than USER is written as "text".
     */
    private static String statusContentToJson(final Message.Content.Status content) {
        JSONObject object = new JSONObject();

        try {
            object.put("code", content.getCode());

            Message.Content.Status.Param[] params = content.getParams();
            if (params != null && params.length > 0) {
                JSONArray array = new JSONArray();

                for (int i = 0; i < params.length; i++) {
                    JSONObject obj = new JSONObject();
                    switch (params[i].getType()) {
                        case USER: {
                            obj.put("type", "user");
                            break;
                        }

                        default: {
                            obj.put("type", "text");
                            break;
                        }
                    }
                    obj.put("value", params[i].getValue());

                    array.put(i, obj);
                }

                object.put("params", array);
            }

        } catch (Exception e) {
            // ignore
        }

        return object.toString();
    }

    private static String pictureContentToJson(final Message.Content.PictureContent content) {
        JSONObject object = new JSONObject();

        try {
            if (content.getLocalUrl() != null) {
                object.put("local_url", content.getLocalUrl());
            }

            if (content.getLocalWidth() != null) {
                object.put("local_width", content.getLocalWidth());
            }

            if (content.getLocalHeight() != null) {
                object.put("local_height", content.getLocalHeight());
            }

            if (content.getLocalRotation() != null) {
                object.put("local_rotation", content.getLocalRotation());
            }

            if (content.getRemoteUrl() != null) {
                object.put("remote_url", content.getRemoteUrl());
            }

            if (content.getRemoteWidth() != null) {
                object.put("remote_width", content.getRemoteWidth());
            }

            if (content.getRemoteHeight() != null) {
                object.put("remote_height", content.getRemoteHeight());
            }

            if (content.getLinkUrl() != null) {
                object.put("link_url", content.getLinkUrl());
            }

            if (content.getThumbnailData() != null) {
                // The thumbnail is written without line breaks. The reader decodes with
                // Base64.DEFAULT, which accepts that form.
                object.put("thumbnail", Base64.encodeToString(content.getThumbnailData(), Base64.NO_WRAP));
            }

        } catch (Exception e) {
            // ignore
        }

        return object.toString();
    }

    private static String soundContentToJson(final Message.Content.SoundContent content) {
        JSONObject object = new JSONObject();

        try {
            if (content.getIconUrl() != null) {
                object.put("icon_url", content.getIconUrl());
            }

            if (content.getSoundUrl() != null) {
                object.put("sound_url", content.getSoundUrl());
            }

            if (content.getName() != null) {
                object.put("name", content.getName());
            }

            if (content.getAuthor() != null) {
                object.put("author", content.getAuthor());
            }

        } catch (Exception e) {
            // ignore
        }

        return object.toString();
    }

    private static String audioContentToJson(final Message.Content.AudioContent content) {
        JSONObject object = new JSONObject();

        try {
            if (content.getLocalPath() != null) {
                object.put("local_path", content.getLocalPath());
            }

            if (content.getRemoteUrl() != null) {
                object.put("remote_url", content.getRemoteUrl());
            }

            if (content.getType() != null) {
                object.put("type", content.getType());
            }

            // A duration of 0 or less is not stored. On read, the missing key leaves the Audio
            // object's default.
            if (content.getDuration() > 0) {
                object.put("duration", content.getDuration());
            }

        } catch (Exception e) {
            // ignore
        }

        return object.toString();
    }

    /**
     * Markers use 2 for DISPLAYED. Any other type is stored as -1, and markerTypeFromInt reads it
     * back as null.
     */
    private static int markerTypeToInt(final MessageMarker.Type type) {
        switch (type) {
            case DISPLAYED: {
                return 2;
            }
        }

        return -1;
    }

    private static int roleToInt(final GroupChatMember.Role role) {
        switch (role) {
            case MEMBER: {
                return 1;
            }

            case ADMIN: {
                return 2;
            }
        }

        return -1;
    }

    private static Chat.Type chatTypeFromInt(final int type) {
        switch (type) {
            case 1: {
                return Chat.Type.PRIVATE;
            }

            case 2: {
                return Chat.Type.GROUP;
            }
        }

        return null;
    }

    /**
     * A null or empty jid gives a null user. An invalid jid is logged and also gives null.
     */
    private static User userFromId(final String jid) {
        User user = null;

        if (!StringUtils.isEmpty(jid)) {
            try {
                user = UserManager.getUserByJid(TokTvConfig.appContext, jid);

            } catch (final InvalidJidException e) {
                Log.e(TokTvConfig.chatLogTag, "invalid jid found in chat database: " + jid, e);
            }
        }

        return user;
    }

    private static Message.Direction directionFromInt(final int value) {
        switch (value) {
            case 0: {
                return Message.Direction.STATUS;
            }

            case 1: {
                return Message.Direction.IN;
            }

            case 2: {
                return Message.Direction.OUT;
            }
        }

        return null;
    }

    private static Message.Status statusFromInt(final int status) {
        switch (status) {
            case 0: {
                return Message.Status.WIP;
            }

            case 1: {
                return Message.Status.OK;
            }

            case 2: {
                return Message.Status.ERROR;
            }
        }

        return null;
    }

    /**
     * Delivery values are stored per direction. 0 means IN_NO_ACK for incoming rows and OUT_NO_ACK
     * for outgoing rows. STATUS rows, unknown directions and unmapped values all read back as
     * null, and value 1 is never produced by deliveryToInt.
     */
    private static Message.Delivery deliveryFromInt(final Message.Direction direction, final int delivery) {
        switch (direction) {
            case IN: {
                switch (delivery) {
                    case 0: {
                        return Message.Delivery.IN_NO_ACK;
                    }

                    case 3: {
                        return Message.Delivery.IN_DISPLAYED_PENDING;
                    }

                    case 4: {
                        return Message.Delivery.IN_DISPLAYED_NOTIFIED;
                    }
                }

                break;
            }

            case OUT: {
                switch (delivery) {
                    case 0: {
                        return Message.Delivery.OUT_NO_ACK;
                    }

                    case 2: {
                        return Message.Delivery.OUT_DISPLAYED;
                    }

                    // other values are read with the incoming mapping
                    case 3: {
                        return Message.Delivery.IN_DISPLAYED_PENDING;
                    }

                    case 4: {
                        return Message.Delivery.IN_DISPLAYED_NOTIFIED;
                    }
                }

                break;
            }
        }

        return null;
    }

    private static Message.Type messageTypeFromInt(final int value) {
        switch (value) {
            case 0: {
                return Message.Type.STATUS;
            }

            case 1: {
                return Message.Type.TEXT;
            }

            case 2: {
                return Message.Type.PICTURE;
            }

            case 3: {
                return Message.Type.SOUND;
            }

            case 4: {
                return Message.Type.AUDIO;
            }
        }

        return null;
    }

    /**
     * A parse failure is logged and returns the fields decoded so far instead of throwing. The
     * other ...FromJson methods behave the same way.
     */
    private static Message.Content.Status statusContentFromJson(final String content) {
        Message.Content.Status contentStatus = new Message.Content.Status();
        try {
            JSONObject object = new JSONObject(content);

            if (!object.isNull("code")) {
                contentStatus.setCode(object.getInt("code"));
            }

            if (!object.isNull("params")) {
                JSONArray array = object.getJSONArray("params");

                int arraySize = array.length();

                Message.Content.Status.Param[] params = new Message.Content.Status.Param[arraySize];

                for (int i = 0; i < params.length; i++) {
                    JSONObject obj = array.getJSONObject(i);

                    // A param without a type reads as text, and one without a value reads as an
                    // empty string.
                    String type = obj.optString("type", "text");
                    String value = obj.optString("value", "");

                    params[i] = new Message.Content.Status.Param();

                    if ("user".equals(type)) {
                        params[i].setType(Message.Content.Status.Param.Type.USER);
                    } else {
                        params[i].setType(Message.Content.Status.Param.Type.TEXT);
                    }

                    params[i].setValue(StringUtils.nullToEmpty(value));
                }

                contentStatus.setParams(params);
            }

        } catch (final Exception e) {
            Log.e(TokTvConfig.chatLogTag, "unexpected error while decoding database status data", e);
        }

        return contentStatus;
    }

    private static Message.Content.PictureContent pictureContentFromJson(final String content) {
        Message.Content.PictureContent contentPicture = new Message.Content.PictureContent();

        try {
            JSONObject object = new JSONObject(content);

            if (!object.isNull("local_url")) {
                contentPicture.setLocalUrl(object.getString("local_url"));
            }

            if (!object.isNull("local_width")) {
                contentPicture.setLocalWidth(object.getInt("local_width"));
            }

            if (!object.isNull("local_height")) {
                contentPicture.setLocalHeight(object.getInt("local_height"));
            }

            if (!object.isNull("local_rotation")) {
                contentPicture.setLocalRotation(object.getInt("local_rotation"));
            }

            if (!object.isNull("remote_url")) {
                contentPicture.setRemoteUrl(object.getString("remote_url"));
            }

            if (!object.isNull("remote_width")) {
                contentPicture.setRemoteWidth(object.getInt("remote_width"));
            }

            if (!object.isNull("remote_height")) {
                contentPicture.setRemoteHeight(object.getInt("remote_height"));
            }

            if (!object.isNull("link_url")) {
                contentPicture.setLinkUrl(object.getString("link_url"));
            }

            if (!object.isNull("thumbnail")) {
                try {
                    // A bad thumbnail is logged on its own, so the rest of the picture data is
                    // still kept.
                    byte[] bytes = Base64.decode(object.getString("thumbnail"), Base64.DEFAULT);

                    contentPicture.setThumbnailData(bytes);

                } catch (final Exception e) {
                    Log.e(TokTvConfig.chatLogTag, "unexpected error while decoding database picture thumbnail", e);
                }
            }

        } catch (final Exception e) {
            Log.e(TokTvConfig.chatLogTag, "unexpected error while decoding database picture data", e);
        }

        return contentPicture;
    }

    private static Message.Content.SoundContent soundContentFromJson(final String content) {
        Message.Content.SoundContent contentSound = new Message.Content.SoundContent();

        try {
            JSONObject object = new JSONObject(content);

            if (!object.isNull("icon_url")) {
                contentSound.setIconUrl(object.getString("icon_url"));
            }

            if (!object.isNull("sound_url")) {
                contentSound.setSoundUrl(object.getString("sound_url"));
            }

            if (!object.isNull("name")) {
                contentSound.setName(object.getString("name"));
            }

            if (!object.isNull("author")) {
                contentSound.setAuthor(object.getString("author"));
            }

        } catch (final Exception e) {
            Log.e(TokTvConfig.chatLogTag, "unexpected error while decoding database sound data", e);
        }

        return contentSound;
    }

    private static Message.Content.AudioContent audioContentFromJson(final String content) {
        Message.Content.AudioContent contentSound = new Message.Content.AudioContent();

        try {
            JSONObject object = new JSONObject(content);

            if (!object.isNull("local_path")) {
                contentSound.setLocalPath(object.getString("local_path"));
            }

            if (!object.isNull("remote_url")) {
                contentSound.setRemoteUrl(object.getString("remote_url"));
            }

            if (!object.isNull("type")) {
                contentSound.setType(object.getString("type"));
            }

            if (!object.isNull("duration")) {
                contentSound.setDuration(object.getLong("duration"));
            }

        } catch (final Exception e) {
            Log.e(TokTvConfig.chatLogTag, "unexpected error while decoding database audio data", e);
        }

        return contentSound;
    }

    private static MessageMarker.Type markerTypeFromInt(final int value) {
        switch (value) {
            case 2: {
                return MessageMarker.Type.DISPLAYED;
            }
        }

        return null;
    }

    private static GroupChatMember.Role roleFromInt(final int role) {
        switch (role) {
            case 1: {
                return GroupChatMember.Role.MEMBER;
            }

            case 2: {
                return GroupChatMember.Role.ADMIN;
            }
        }

        return null;
    }

    private static Cursor query2(final Context context, final String table, final String[] projection, final String whereClause, Object... values) {
        return context.getContentResolver().query(
                chatsUri(context, table),
                projection,
                whereClause,
                toStringArgs(values),
                null
        );
    }

    private static int insert2(final Context context, final String table, final ContentValues values) {
        int _id = 0;

        // The id is 0 when the provider returns no URI or its last segment is not a number.
        Uri uri = context.getContentResolver().insert(chatsUri(context, table), values);
        if (uri != null) {
            try {
                _id = Integer.parseInt(uri.getLastPathSegment());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return _id;
    }

    private static int update2(final Context context, final String table, final ContentValues values, final String whereClause, Object... values2) {
        return context.getContentResolver().update(
                chatsUri(context, table),
                values,
                whereClause,
                toStringArgs(values2)
        );
    }

    private static int delete2(final Context context, final String table, final String whereClause, Object... values) {
        return context.getContentResolver().delete(
                chatsUri(context, table),
                whereClause,
                toStringArgs(values)
        );
    }

    private static Uri chatsUri(final Context context, final String path) {
        return Uri.parse("content://" + context.getPackageName() + ".toktv_provider" + "/chats/" + path);
    }

    private static String[] toStringArgs(final Object... values) {
        String[] result;

        // No values gives null selection arguments, so a where clause that has ? placeholders must
        // always be passed its values.
        if (values != null && values.length > 0) {
            result = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                // Other values become their decimal text, for example 42 becomes "42". A null
                // stays null.
                if (values[i] == null) {
                    result[i] = null;

                } else if (values[i] instanceof String) {
                    result[i] = (String) values[i];

                } else {
                    result[i] = String.valueOf(values[i]);
                }
            }

        } else {
            result = null;
        }

        return result;
    }

    private static void notifyOutgoing(final Context context, final int chatId) {
        // The outgoing sound plays only for a chat that is currently open.
        if (canNotify(context) && isOpenChat(chatId)) {
            SoundPlayer.playResource(context, 1, R.raw.toktv_chat_outgoing);

            updateNotifyTime();
        }
    }

    /**
     * A chat that is open plays the in-chat sound, and any other chat plays the general
     * notification sound.
     */
    private static void notifyIncoming(final Context context, final int chatId) {
        if (canNotify(context)) {
            if (isOpenChat(chatId)) {
                SoundPlayer.playResource(context, 1, R.raw.toktv_chat_incoming);

            } else {
                SoundPlayer.playResource(context, 1, R.raw.toktv_notify);
            }

            updateNotifyTime();
        }
    }

    private static void notifyFailed(final Context context, final int chatId) {
        if (canNotify(context)) {
            if (isOpenChat(chatId)) {
                SoundPlayer.playResource(context, 1, R.raw.toktv_chat_failed);
            }

            // The throttle window starts even when no sound is played because the chat is not
            // open.
            updateNotifyTime();
        }
    }

    private static boolean canNotify(final Context context) {
        // Sounds are throttled. After any notification sound, no other sound plays for 500 ms,
        // measured with elapsedRealtime so that wall-clock changes do not matter. For example, a
        // sound at 10,000 ms blocks further sounds until 10,500 ms.
        return isSoundsEnabled(context) && (nextNotificationTime <= SystemClock.elapsedRealtime());
    }

    private static void updateNotifyTime() {
        nextNotificationTime = SystemClock.elapsedRealtime() + 500; // 0.5sec
    }

    /**
     * Chats are matched by id, not by object identity, so a different Chat instance with the same
     * id counts as open.
     */
    private static boolean isOpenChat(final int chatId) {
        for (Chat chat : openChats) {
            if (chatId == chat.getId()) {
                return true;
            }
        }

        return false;
    }

    public static int getTotalUnread(final Context context) {
        synchronized (unreadCounts) {
            // -1 means the total has not been loaded yet. The first call computes sum(unread) over
            // all chat rows, and later calls return the cached value that updateUnreadCount keeps
            // current. If the query returns no cursor, the value stays -1 and -1 is returned.
            if (totalUnreadCount != -1) {
                return totalUnreadCount;
            }

            Cursor cursor = query2(
                    context,
                    "chats",
                    new String[] {"sum(unread)"},
                    null
            );

            if (cursor != null) {
                try {
                    cursor.moveToFirst();

                    totalUnreadCount = cursor.getInt(0);

                } finally {
                    cursor.close();
                }
            }

            return totalUnreadCount;
        }
    }

    public static int getUnreadForUser(final Context context, final User user) {
        String chatId = privateKey(user);

        synchronized (unreadCounts) {
            Integer unreadCount = unreadCounts.get(chatId);
            if (unreadCount != null) {
                return unreadCount;
            }
        }

        // On a cache miss the chat is read without creating it. A missing chat caches 0.
        Chat chat = getPrivateChat(context, user, false);

        int unreadCount = 0;

        if (chat != null) {
            unreadCount = chat.getUnread();
        }

        synchronized (unreadCounts) {
            // A concurrent updateUnreadCount may have stored a newer value since the check above.
            // This put replaces it.
            unreadCounts.put(chatId, unreadCount);
        }

        return unreadCount;
    }

    public static int getUnreadForGroup(final Context context, final String groupId) {
        String chatId = groupKey(groupId);

        synchronized (unreadCounts) {
            Integer unreadCount = unreadCounts.get(chatId);
            if (unreadCount != null) {
                return unreadCount;
            }
        }

        Chat chat = getGroupChat(context, groupId, false);

        int unreadCount = 0;

        if (chat != null) {
            unreadCount = chat.getUnread();
        }

        synchronized (unreadCounts) {
            unreadCounts.put(chatId, unreadCount);
        }

        return unreadCount;
    }

    private static void updateUnreadCount(final Chat chat) {
        String chatId;
        // Private chats are keyed by the user's jid and group chats by the group id. This is the
        // same key that getUnreadForUser and getUnreadForGroup use, so both read the same cache
        // entry.
        switch (chat.getType()) {
            case PRIVATE: {
                chatId = privateKey(chat.getUser());
                break;
            }

            case GROUP: {
                chatId = groupKey(chat.getGroupId());
                break;
            }

            default: {
                throw new RuntimeException("unknown chat type: " + chat.getType());
            }
        }

        int unreadCount = chat.getUnread();

        synchronized (unreadCounts) {
            // The total is adjusted by the difference between the new and the previously cached
            // value for this chat, and only when both are known. For example, if the total is 10
            // and this chat was cached at 3 and now has 0 unread, the total becomes 10 + (0 - 3) =
            // 7. When the chat was never cached, only its own entry is recorded and the total
            // stays as it is.
            Integer unreadCount2 = unreadCounts.get(chatId);
            // the total is only adjusted once it has been loaded
            if (unreadCount2 != null && totalUnreadCount != -1) {
                totalUnreadCount += unreadCount - unreadCount2;
            }

            unreadCounts.put(chatId, unreadCount);
        }
    }

    /**
     * A null user maps to the key "private-".
     */
    private static String privateKey(final User user) {
        return "private-" + ((user != null) ? user.getJid() : "");
    }

    private static String groupKey(final String groupId) {
        return "group-" + groupId;
    }

    public interface ChatObserver {
        void onChatChanged(final Chat chat);
    }

    public static void addChatObserver(final ChatObserver observer) {
        synchronized (chatObservers) {
            chatObservers.add(observer);
        }
    }

    public static void removeChatObserver(final ChatObserver observer) {
        synchronized (chatObservers) {
            chatObservers.remove(observer);
        }
    }

    private static void notifyChatObservers(final Chat chat) {
        synchronized (chatObservers) {
            for (final ChatObserver observer : chatObservers) {
                // Each observer is called later on the main thread. An observer removed after the
                // post still receives this call.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        observer.onChatChanged(chat);
                    }
                });
            }
        }
    }

    public interface Callback<R> {

        void onSuccess(final R result);

        void onError(final Exception error);
    }

    private static <R> void postResult(final Callback<R> callback, final R result) {
        if (callback != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    private static <R> void postSuccess(final Callback<R> callback) {
        // Success callbacks of type Void receive null.
        postResult(callback, (R) null);
    }

    private static <R> void postError(final Callback<R> callback, final Exception error) {
        if (callback != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    private static void notifyChatListeners(final int chatId) {
        synchronized (chatListeners) {
            List<ChatUpdateListener> listeners = chatListeners.get(chatId);
            if (listeners != null) {
                for (final ChatUpdateListener listener : listeners) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onChatUpdated();
                        }
                    });
                }
            }
        }
    }

    private static void notifyMessageListeners(final int messageId) {
        synchronized (messageListeners) {
            List<MessageUpdateListener> listeners = messageListeners.get(messageId);
            if (listeners != null) {
                for (final MessageUpdateListener listener : listeners) {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onMessageUpdated();
                        }
                    });
                }
            }
        }
    }
}
