/*
 * Queued operation that joins a group chat and bookmarks it through bookmarkAndJoinGroupChat,
 * using the given subject, extra string and date. It needs a registered current user and otherwise
 * fails with "user not registered" before touching the room. Any exception from the join is logged
 * and passed to the callback. cancel reports an "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import java.util.Date;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * <p/>
 * join group chat
 */
class TokTvClient$17 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ Date val$date;

    final /* synthetic */ String val$extra;

    final /* synthetic */ String val$roomJid;

    final /* synthetic */ String val$subject;

    TokTvClient$17(final TokTvClient this$0, final TokTvClient.Callback val$callback, final String val$roomJid, final String val$subject, final String val$extra, final Date val$date) {
        this$0.super();
        this.this$0 = this$0;
        this.val$callback = val$callback;
        this.val$roomJid = val$roomJid;
        this.val$subject = val$subject;
        this.val$extra = val$extra;
        this.val$date = val$date;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        if (this.this$0.currentUser == null) {
            TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("user not registered"));
            return;
        }
        // The room object is obtained through getOrCreateGroupChat on the client for this room
        // JID.
        final MultiUserChat groupChat = TokTvClient.getOrCreateGroupChat(this.this$0, connection, this.val$roomJid);
        // The flag keeps completeSuccess from running after notifyFailure has already reported the
        // error, so the callback hears only one outcome.
        boolean success = true;
        try {
            TokTvClient.bookmarkAndJoinGroupChat(this.this$0, connection, this.this$0.currentUser, groupChat, this.val$subject, this.val$extra, this.val$date);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "unable to enter and join group chat " + this.val$roomJid, ex);
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
            success = false;
        }
        if (success) {
            TokTvClient.completeSuccess(this.this$0, this.val$callback);
        }
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
