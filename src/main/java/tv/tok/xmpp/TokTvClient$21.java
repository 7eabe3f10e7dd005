/*
 * Queued operation that invites a user into a group chat room with the given reason and then
 * grants that user membership. Both calls run on the room object from getOrCreateGroupChat. An
 * exception from either call is logged with the user and room JIDs and reported to the callback.
 * cancel reports an "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;

import tv.tok.user.User;

/**
 * <p/>
 * group chat invite
 */
class TokTvClient$21 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ String val$reason;

    final /* synthetic */ String val$roomJid;

    final /* synthetic */ User val$user;

    TokTvClient$21(final TokTvClient this$0, final String val$roomJid, final User val$user, final String val$reason, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$roomJid = val$roomJid;
        this.val$user = val$user;
        this.val$reason = val$reason;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        boolean success = true;
        final MultiUserChat groupChat = TokTvClient.getOrCreateGroupChat(this.this$0, connection, this.val$roomJid);
        try {
            final String userJid = this.val$user.getJid();
            // The invite goes first. If it throws, membership is not granted; if grantMembership
            // throws, the invitation has already been sent even though the callback hears a
            // failure.
            groupChat.invite(userJid, this.val$reason);
            groupChat.grantMembership(userJid);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "unable to invite user " + this.val$user.getJid() + " to group chat " + this.val$roomJid, ex);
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
