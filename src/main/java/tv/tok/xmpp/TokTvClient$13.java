/*
 * Queued operation that accepts a friend request. execute sends a subscribed presence to the
 * requesting user and then a subscribe presence back to the same JID, so each side asks for the
 * other's presence. Afterwards the user is touched in the recent list and success is reported.
 * cancel reports an "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import tv.tok.recent.RecentListManager;
import tv.tok.user.User;

/**
 * <p/>
 * friend accept roster request
 */
class TokTvClient$13 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ User val$user;

    TokTvClient$13(final TokTvClient this$0, final User val$user, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$user = val$user;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        try {
            final Presence subscribedPresence = new Presence(Presence.Type.subscribed);
            subscribedPresence.setTo(this.val$user.getJid());
            connection.sendStanza(subscribedPresence);
            final Presence subscribePresence = new Presence(Presence.Type.subscribe);
            subscribePresence.setTo(this.val$user.getJid());
            // If this second send throws, the subscribed presence has already gone out, but the
            // catch still reports failure and the recent list is not touched.
            connection.sendStanza(subscribePresence);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "error while accepting friend request", ex);
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
            return;
        }
        RecentListManager.touchUser(this.val$user);
        TokTvClient.completeSuccess(this.this$0, this.val$callback);
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
