/*
 * Queued operation that sets a new subject on the group chat room that getOrCreateGroupChat
 * returns for the room JID. Unlike the join and leave operations, it does not check for a
 * registered current user before acting. An exception from changeSubject is logged and reported to
 * the callback. cancel reports an "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * <p/>
 * change group chat subject
 */
class TokTvClient$20 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ String val$roomJid;

    final /* synthetic */ String val$subject;

    TokTvClient$20(final TokTvClient this$0, final String val$roomJid, final String val$subject, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$roomJid = val$roomJid;
        this.val$subject = val$subject;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        // The flag starts true and is cleared in the catch, so completeSuccess runs only when
        // changeSubject returned normally.
        boolean success = true;
        final MultiUserChat groupChat = TokTvClient.getOrCreateGroupChat(this.this$0, connection, this.val$roomJid);
        try {
            groupChat.changeSubject(this.val$subject);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "unable to change group chat subject", ex);
            success = false;
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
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
