/*
 * Queued operation that sends one chat message, either to a group chat room or to a single user,
 * as targetIsGroup selects. The group path needs a registered current user and an already joined
 * room, and it sends through the room object. The private path keeps one Chat per User in the
 * client's privateChats map, creates it on first use, and sends an explicit chat-type message. Any
 * exception on either path is logged and reported to the callback. Success is reported once the
 * message has been handed off.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

import tv.tok.recent.RecentListManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * <p/>
 * send message to private chat or (smack) group chat room operation
 */
class TokTvClient$24 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ String val$stanzaId;

    final /* synthetic */ String val$target;

    /**
     * Chooses whether target is read as a room JID or as a user JID.
     */
    final /* synthetic */ boolean val$targetIsGroup;

    final /* synthetic */ String val$text;

    final /* synthetic */ ExtensionElement[] val$xmppExtensions;

    TokTvClient$24(final TokTvClient this$0, final boolean val$targetIsGroup, final TokTvClient.Callback val$callback, final String val$target, final String val$stanzaId, final String val$text, final ExtensionElement[] val$xmppExtensions) {
        this$0.super();
        this.this$0 = this$0;
        this.val$targetIsGroup = val$targetIsGroup;
        this.val$callback = val$callback;
        this.val$target = val$target;
        this.val$stanzaId = val$stanzaId;
        this.val$text = val$text;
        this.val$xmppExtensions = val$xmppExtensions;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        try {
            if (this.val$targetIsGroup) {
                if (this.this$0.currentUser == null) {
                    TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("user not registered"));
                    return;
                }
                final MultiUserChat groupChat = TokTvClient.getOrCreateGroupChat(this.this$0, connection, this.val$target);
                // When the room has not been joined, no send is attempted. The thrown exception
                // lands in the catch below and becomes a failure report.
                if (!groupChat.isJoined()) {
                    throw new Exception("unable to send message, group not joined");
                }
                final Message message = groupChat.createMessage();
                message.setStanzaId(this.val$stanzaId);
                // In a room, the sender is set to the user's nickname rather than to a JID.
                message.setFrom(this.this$0.currentUser.getNickname());
                // A null text leaves the message without a body, so it can carry only extensions;
                // a null extensions array adds none.
                if (this.val$text != null) {
                    message.setBody(this.val$text);
                }
                if (this.val$xmppExtensions != null) {
                    for (ExtensionElement packetExtension : this.val$xmppExtensions) {
                        message.addExtension(packetExtension);
                    }
                }
                groupChat.sendMessage(message);
            } else {
                final User userByJid = UserManager.getUserByJid(this.this$0.context, this.val$target);
                // The user is moved up in the recent list before the send, so this happens even if
                // the send later fails.
                RecentListManager.touchUser(userByJid);
                // Lookup, creation and send all run under the privateChats lock, so two concurrent
                // sends to a new user cannot create two Chat objects for that user.
                synchronized (this.this$0.privateChats) {
                    Chat chat = this.this$0.privateChats.get(userByJid);
                    if (chat == null) {
                        chat = ChatManager.getInstanceFor(connection).createChat(userByJid.getJid());
                        this.this$0.privateChats.put(userByJid, chat);
                    }
                    final Message message = new Message();
                    message.setStanzaId(this.val$stanzaId);
                    // Here the sender is the client's localUser value, and the recipient is the
                    // target string as passed in.
                    message.setFrom(this.this$0.localUser);
                    message.setTo(this.val$target);
                    message.setType(Message.Type.chat);
                    if (this.val$text != null) {
                        message.setBody(this.val$text);
                    }
                    if (this.val$xmppExtensions != null) {
                        for (ExtensionElement packetExtension : this.val$xmppExtensions) {
                            message.addExtension(packetExtension);
                        }
                    }
                    chat.sendMessage(message);
                }
            }
            TokTvClient.completeSuccess(this.this$0, this.val$callback);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "unable to send chat message", ex);
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
        }
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
