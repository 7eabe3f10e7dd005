/*
 * Status message row: a centered text line rendered from the message's status content by
 * ChatStatusMessage. When the content names users, one listener is registered for each of them
 * with UserManager and re-renders the text on any update. unbind removes them, and it runs before
 * every rebind from the adapter and on detach from the base class, so the listeners stay tied to
 * the message the cell shows.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.chat.ChatStatusMessage;
import tv.tok.chat.Message;
import tv.tok.chat.Message.Direction;
import tv.tok.user.User;
import tv.tok.user.UserManager;

@SuppressLint("ViewConstructor")
class ChatStatusCell extends ChatCell {

    /**
     * A separate centered text view, distinct from the base class's private header view of the
     * same name.
     */
    private TextView statusView;
    /**
     * Users taken from the bound content, together with the one listener registered for all of
     * them; both are null when nothing is registered.
     */
    private User[] users;
    private UserManager.UserUpdateListener userListener;

    public ChatStatusCell(Activity activity, Direction direction, boolean isGroup) {
        super(activity, direction, isGroup);
    }

    @Override
    protected void buildBody(LinearLayout bodyContainer) {
        statusView = (TextView)LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_status, this, false);
        LinearLayout.LayoutParams  layoutParams = (LinearLayout.LayoutParams)statusView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        bodyContainer.addView(statusView, layoutParams);
    }

    @Override
    protected void refreshContent() {
        final Message.Content.Status content = (Message.Content.Status)message.getContent();
        renderStatus(content);
        
        // set listeners, if we have users and attach them to views
        User[] users = ChatStatusMessage.extractUsers(TokTvConfig.appContext, content);
        if(users.length > 0) {
            this.users = users;
            userListener = new UserManager.UserUpdateListener() {
                @Override
                public void onUserUpdated(User user) {
                    // Re-renders from the content captured at bind time, so updates to any listed
                    // user refresh the text without a rebind.
                    renderStatus(content);
                }
            };
            for(User user : this.users) {
                UserManager.addUserListener(user, userListener);
            }
        } else {
            // With no users both fields are nulled, which makes unbind a no-op.
            this.users = null;
            this.userListener = null;
        }
    }

    @Override
    protected void unbind() {
        // Removes the same listener instance from each user it was added to, then forgets both so
        // a second call does nothing.
        if(this.users != null && userListener != null) {
            for(User user : this.users) {
                UserManager.removeUserListener(user, userListener);
            }
            this.users = null;
            this.userListener = null;
        }
    }

    private void renderStatus(Message.Content.Status content) {
        // Placeholder shown when rendering throws; any exception from render is swallowed.
        String status = "<unsupported message type>";
        
        try {
            status = ChatStatusMessage.render(activity, content);
        } catch(Exception ex) {
        }
        
        statusView.setText(status);
    }
}
