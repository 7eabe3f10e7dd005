/*
 * Queued operation that changes the account password on the server through the Smack
 * AccountManager bound to the connection. An exception from changePassword is logged and sent to
 * the callback; otherwise completeSuccess is called. cancel reports an "operation cancelled"
 * failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * <p/>
 * change password operation
 */
class TokTvClient$2 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ String val$newPassword;

    TokTvClient$2(final TokTvClient this$0, final String val$newPassword, final TokTvClient.Callback val$callback) {
        this$0.super();
        this.this$0 = this$0;
        this.val$newPassword = val$newPassword;
        this.val$callback = val$callback;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        // The catch does not return, so this flag is what keeps a failed change from also being
        // reported as a success.
        boolean success = true;
        final AccountManager instance = AccountManager.getInstance(connection);
        try {
            instance.changePassword(this.val$newPassword);
        } catch (Exception ex) {
            Log.e(TokTvClient.logTag, "unable to change password", ex);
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
