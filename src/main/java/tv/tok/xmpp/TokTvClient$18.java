/*
 * Queued operation that joins a group chat with the given subject and date. Unlike TokTvClient$17,
 * it calls joinGroupChat rather than bookmarkAndJoinGroupChat and passes neither the connection
 * nor an extra string. It fails early with "user not registered" when no current user is set.
 * cancel reports an "operation cancelled" failure.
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
class TokTvClient$18 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ Date val$date;

    final /* synthetic */ String val$roomJid;

    final /* synthetic */ String val$subject;

    TokTvClient$18(final TokTvClient this$0, final TokTvClient.Callback val$callback, final String val$roomJid, final String val$subject, final Date val$date) {
        this$0.super();
        this.this$0 = this$0;
        this.val$callback = val$callback;
        this.val$roomJid = val$roomJid;
        this.val$subject = val$subject;
        this.val$date = val$date;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        if (this.this$0.currentUser == null) {
            TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("user not registered"));
            return;
        }
        final MultiUserChat groupChat = TokTvClient.getOrCreateGroupChat(this.this$0, connection, this.val$roomJid);
        // The flag stops completeSuccess from following a failure report.
        boolean success = true;
        try {
            TokTvClient.joinGroupChat(this.this$0, this.this$0.currentUser, groupChat, this.val$subject, this.val$date);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "unable to join group chat " + this.val$roomJid, ex);
            // A failed join goes to failEmpty, which receives only the callback, so the caught
            // exception reaches the log but not the caller.
            TokTvClient.failEmpty(this.this$0, this.val$callback);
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
