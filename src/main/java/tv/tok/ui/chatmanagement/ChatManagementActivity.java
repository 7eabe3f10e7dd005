/*
 * Base for the chat management screens. On a fresh create it finishes itself unless a user is
 * logged in and the session returns a current user. While started, a session listener keeps
 * currentUser in step with user changes, and a logout clears it and finishes the screen.
 */
package tv.tok.ui.chatmanagement;

import android.os.Bundle;

import tv.tok.BaseActivity;
import tv.tok.session.Session;
import tv.tok.user.User;

abstract class ChatManagementActivity extends BaseActivity {

    protected User currentUser;

    /**
     * Added in onStart and removed in onStop, so it only reacts while the screen is started.
     */
    private Session.SessionListener currentUserListener = new CurrentUserListener();

    public ChatManagementActivity(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checks are skipped during recreation; the subclasses also test isFinishing() before
        // building their UI, because finish() may already have been called here.
        if (!isRecreating()) {
            if (!Session.isLoggedIn()) {
                finish();
            } else {
                currentUser = Session.getCurrentUser();
                if (currentUser == null) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRecreating()) {
            Session.addListener(currentUserListener, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isRecreating()) {
            Session.removeListener(currentUserListener);
        }
    }

    private class CurrentUserListener implements Session.SessionListener {
        @Override
        public void onUserChanged(User user) {
            currentUser = user;
        }
        @Override
        public void onLoggedOut() {
            currentUser = null;
            finish();
        }
    }

}
