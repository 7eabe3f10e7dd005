/*
 * Queued operation that loads the member list of a group chat room through loadGroupMembers and
 * passes the resulting collection to the callback via notifySuccess. A thrown exception is logged
 * and sent to the callback with notifyFailure. cancel reports an "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import java.util.Collection;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * <p/>
 * load members operation
 */
class TokTvClient$19 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ String val$roomJid;

    TokTvClient$19(final TokTvClient this$0, final String val$roomJid, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$roomJid = val$roomJid;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        Collection loadGroupMembers = null;
        try {
            loadGroupMembers = TokTvClient.loadGroupMembers(this.this$0, connection, this.val$roomJid);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "unable to load group chat members");
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
        }
        // Success is reported only for a non-null result; after an exception the variable is still
        // null, so the success branch is skipped.
        if (loadGroupMembers != null) {
            TokTvClient.notifySuccess(this.this$0, this.val$callback, loadGroupMembers);
        }
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
