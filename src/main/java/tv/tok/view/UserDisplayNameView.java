package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;

import tv.tok.user.User;
import tv.tok.user.UserManager;

/**
 * Shows a user's display name and keeps it current while the view is attached.
 */
public class UserDisplayNameView extends TextView {

    private User user;
    private boolean attached;
    private final UserManager.UserUpdateListener userListener = new UserManager.UserUpdateListener() {
        @Override
        public void onUserUpdated(User updated) {
            if (updated.equals(user)) {
                user = updated;
                bindUser();
            }
        }
    };

    public UserDisplayNameView(Context context) {
        super(context);
    }

    public UserDisplayNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserDisplayNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the user's name; null clears the view.
     */
    public void setUser(User user) {
        if (attached && this.user != null) {
            UserManager.removeUserListener(this.user, userListener);
        }
        this.user = user;
        if (attached && user != null) {
            UserManager.addUserListener(user, userListener);
        }
        bindUser();
    }

    private void bindUser() {
        String name = user != null ? user.getDisplayName() : null;
        setText(name != null ? name : "");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (user != null) {
            UserManager.addUserListener(user, userListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (user != null) {
            UserManager.removeUserListener(user, userListener);
        }
    }
}
