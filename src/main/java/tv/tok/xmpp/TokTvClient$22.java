/*
 * Queued operation that takes the current user out of a group chat room in four steps: leave the
 * room, remove its bookmark, revoke the user's membership, and drop the room from the client's
 * groupChats map. The steps run in that order. The first one that throws is logged, reported to
 * the callback and ends the operation, so the later steps are skipped. cancel reports an
 * "operation cancelled" failure.
 */
package tv.tok.xmpp;

import android.util.Log;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * <p/>
 * leave group chat
 */
class TokTvClient$22 extends TokTvClient.QueuedOperation {
    final /* synthetic */ TokTvClient this$0;

    final /* synthetic */ TokTvClient.Callback val$callback;

    final /* synthetic */ String val$roomJid;

    TokTvClient$22(final TokTvClient this$0, final TokTvClient.Callback val$callback, final String val$roomJid) {
        this$0.super();
        this.this$0 = this$0;
        this.val$callback = val$callback;
        this.val$roomJid = val$roomJid;
    }

    @Override
    public void execute(final XMPPTCPConnection connection) {
        // A current user is required because membership is revoked for that user's JID.
        if (this.this$0.currentUser == null) {
            TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("user not registered"));
        } else {
            final MultiUserChat groupChat = TokTvClient.getOrCreateGroupChat(this.this$0, connection, this.val$roomJid);
            try {
                groupChat.leave();
            } catch (Exception ex) {
                Log.e(TokTvClient.logTag, "unable to leave group chat " + this.val$roomJid, ex);
                TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
                return;
            }
            // If the bookmark removal fails here, the room has already been left but stays
            // bookmarked, keeps the membership and keeps its groupChats entry.
            try {
                BookmarkManager.getBookmarkManager(connection).removeBookmarkedConference(this.val$roomJid);
            } catch (Exception ex) {
                Log.e(TokTvClient.logTag, "unable to delete bookmarked conference " + this.val$roomJid, ex);
                TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
                return;
            }
            try {
                groupChat.revokeMembership(this.this$0.currentUser.getJid());
            } catch (Exception ex) {
                Log.e(TokTvClient.logTag, "unable to leave group chat " + this.val$roomJid, ex);
                TokTvClient.notifyFailure(this.this$0, this.val$callback, ex);
                return;
            }
            // The map is changed under its own lock, as the rollback in the create operation does.
            synchronized (this.this$0.groupChats) {
                this.this$0.groupChats.remove(this.val$roomJid);
            }
            TokTvClient.completeSuccess(this.this$0, this.val$callback);
        }
    }

    @Override
    public void cancel() {
        TokTvClient.notifyFailure(this.this$0, this.val$callback, new Exception("operation cancelled"));
    }
}
