/*
 * Queued operation that removes a user from the roster. execute sends a roster set IQ holding a
 * single remove item for the user's JID and waits on it through sendIqAndWait. It then marks the
 * user's friend status NONE and schedules success on the main handler. Any failure while building
 * or sending the IQ is reported to the callback and leaves the stored friend status as it was.
 * cancel reports an "operation cancelled" failure instead.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.extroster.ExtRosterUser;

/**
 * <p/>
 * friend remove roster request
 */
class TokTvClient$10 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ User val$user;

    TokTvClient$10(final TokTvClient this$0, final User val$user, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$user = val$user;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        try {
            final RosterPacket.Item item = new RosterPacket.Item(this.val$user.getJid(), null);
            item.setItemType(RosterPacket.ItemType.remove);
            final RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.set);
            rosterPacket.addRosterItem(item);
            TokTvClient.sendIqAndWait(this.this$0, connection, rosterPacket);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "error while removing friend from roster", ex);
            TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
            return;
        }
        UserManager.setFriendStatus(this.this$0.context, this.val$user, ExtRosterUser.FriendStatus.NONE);
        // Success reaches the callback 1000 ms after the status update, through TokTvClient$10$1
        // on the main handler, not on the thread that ran execute.
        TokTvClient.mainHandler.postDelayed(new TokTvClient$10$1(this), 1000L);
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
