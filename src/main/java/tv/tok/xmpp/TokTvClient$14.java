/*
 * Queued operation that rejects a friend request. execute sends an unsubscribed presence to the
 * user, then removes the user's roster entry with a roster set IQ waited on via sendIqAndWait.
 * Only after both succeed does it set the stored friend status to NONE and report success. cancel
 * reports an "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.extroster.ExtRosterUser;

/**
 * <p/>
 * friend reject roster request
 */
class TokTvClient$14 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ User val$user;

    TokTvClient$14(final TokTvClient this$0, final User val$user, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$user = val$user;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        try {
            final Presence presence = new Presence(Presence.Type.unsubscribed);
            presence.setTo(this.val$user.getJid());
            connection.sendStanza(presence);
            // The roster removal runs after the presence. If the presence send throws, no roster
            // change is attempted. If the IQ fails, the unsubscribed presence has already been
            // sent while the friend status stays unchanged.
            final RosterPacket.Item item = new RosterPacket.Item(this.val$user.getJid(), null);
            item.setItemType(RosterPacket.ItemType.remove);
            final RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.set);
            rosterPacket.addRosterItem(item);
            TokTvClient.sendIqAndWait(this.this$0, connection, rosterPacket);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "error while rejecting friend request", ex);
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
            return;
        }
        UserManager.setFriendStatus(this.this$0.context, this.val$user, ExtRosterUser.FriendStatus.NONE);
        // Unlike the roster removal in TokTvClient$10, success is reported right away here instead
        // of being delayed on the main handler.
        TokTvClient.completeSuccess(this.this$0, this.val$callback);
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
