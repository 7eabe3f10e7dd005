/*
 * Queued operation that creates a new group chat room owned by the current user. It builds a fresh
 * room JID, creates the room under the user's nickname, sets its subject, and bookmarks and joins
 * it through bookmarkAndJoinGroupChat. On success the new room JID is handed to the callback
 * through notifySuccess. If one of those steps throws an XMPPException or SmackException, it
 * undoes what it can and reports that error; each rollback step logs its own failure and lets the
 * next one run.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

import tv.tok.TokTvEnvironment;
import tv.tok.util.HashUtils;

/**
 * <p/>
 * create group chat operation
 */
class TokTvClient$15 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ String val$subject;

    TokTvClient$15(final TokTvClient this$0, final TokTvClient.Callback val$callback, final String val$subject) {
        this$0.super();
        this.this$0 = this$0;
        this.val$callback = val$callback;
        this.val$subject = val$subject;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        // Without a registered user there is no JID or nickname to create the room with, so the
        // operation fails before touching the connection.
        if (this.this$0.currentUser == null) {
            TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("user not registered"));
        } else {
            final String userJid = this.this$0.currentUser.getJid();
            // The local part is a hash of the user JID, the current time in milliseconds and a
            // random integer from 0 to 99999999, joined by dashes. For example, user a@h at time
            // 1000 with Math.random() returning 0.5 hashes "a@h-1000-50000000". The result is
            // followed by "@conference." and the configured XMPP host.
            final String roomJid = HashUtils.hash(userJid + "-" + System.currentTimeMillis() + "-" + (int) Math.floor(Math.random() * 1.0E8)) + "@conference." + TokTvEnvironment.getInstance(this.this$0.context).getXmppHost();

            final MultiUserChat groupChat = TokTvClient.getOrCreateGroupChat(this.this$0, connection, roomJid);
            Exception error = null;
            try {
                groupChat.create(this.this$0.currentUser.getNickname());
                groupChat.changeSubject(this.val$subject);
                TokTvClient.bookmarkAndJoinGroupChat(this.this$0, connection, this.this$0.currentUser, groupChat, this.val$subject, null, null);
            } catch (XMPPException xmppException) {
                error = xmppException;
            } catch (SmackException smackException) {
                error = smackException;
            }
            if (error != null) {
                // roll back whatever part of the creation already succeeded
                try {
                    groupChat.leave();
                } catch (Exception ex) {
                    Log.e(TokTvClient.logTag, "unable to leave group chat " + roomJid, ex);
                }
                try {
                    groupChat.revokeMembership(userJid);
                } catch (Exception ex) {
                    Log.e(TokTvClient.logTag, "unable to revoke membership from group chat " + roomJid, ex);
                }
                try {
                    BookmarkManager.getBookmarkManager(connection).removeBookmarkedConference(roomJid);
                } catch (Exception ex) {
                    Log.e(TokTvClient.logTag, "unable to delete bookmarked conference " + roomJid, ex);
                }
                // The room's entry is taken out of groupChats under the map's own lock, the same
                // lock the leave operation uses, before the room itself is destroyed.
                synchronized (this.this$0.groupChats) {
                    this.this$0.groupChats.remove(roomJid);
                }
                try {
                    groupChat.destroy(null, null);
                } catch (Exception ex) {
                    Log.e(TokTvClient.logTag, "unable to destroy group chat " + roomJid, ex);
                }
                TokTvClient.notifyFailure(this.this$0, this.val$callback, error);
                return;
            }
            TokTvClient.notifySuccess(this.this$0, this.val$callback, roomJid);
        }
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
