/*
 * Queued operation that sends a friend request. execute sends a subscribe presence addressed to
 * the user's JID and reports success at once, without waiting for any reply from the other side.
 * If sending throws, the failure goes to the callback and the early return skips completeSuccess.
 * cancel reports an "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import tv.tok.user.User;

/**
 * <p/>
 * friend request
 */
class TokTvClient$11 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ User val$user;

    TokTvClient$11(final TokTvClient this$0, final User val$user, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$user = val$user;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        try {
            final Presence presence = new Presence(Presence.Type.subscribe);
            presence.setTo(this.val$user.getJid());
            connection.sendStanza(presence);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "error while sending friend request", ex);
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
            return;
        }
        // Success here only means the stanza was handed to the connection without an exception.
        TokTvClient.completeSuccess(this.this$0, this.val$callback);
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
