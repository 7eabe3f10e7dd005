/*
 * Queued operation that sends a subscribed presence to the given JID, with no callback involved. A
 * NotConnectedException during the send is only logged, and cancel likewise only logs. The caller
 * therefore never learns whether the presence went out.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * <p/>
 * send presence operation
 */
class TokTvClient$16 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ String val$jid;

    TokTvClient$16(final TokTvClient this$0, final String val$jid) {
        this$0.super();
        this.this$0 = this$0;
        this.val$jid = val$jid;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        final Presence presence = new Presence(Presence.Type.subscribed);
        presence.setTo(this.val$jid);
        try {
            connection.sendStanza(presence);
        } catch (SmackException.NotConnectedException ex) {
            Log.e(TokTvClient.logTag, "unable to send presence subscribed to " + this.val$jid, ex);
        }
    }

    @Override
    public void cancel() {
        // There is no callback to notify, so cancel logs the JID with a "(cancelled)" suffix.
        Log.e(TokTvClient.logTag, "unable to send presence subscribed to " + this.val$jid + " (cancelled)");
    }
}
