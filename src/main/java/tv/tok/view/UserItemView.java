package tv.tok.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.user.User;

/**
 * One person in the recent list bar: avatar with an unread badge and the name below it. A click
 * can open call and chat actions beside the avatar. A waiting invite shows the avatar faded.
 */
public class UserItemView extends FrameLayout implements RecentListBar.ListItem {

    public interface ActionListener {
        void onClicked();

        boolean onLongClicked();

        void onCallClicked();

        void onChatClicked();
    }

    /**
     * An action listener that does nothing; subclasses pick what they handle.
     */
    public static class NoOpActionListener implements ActionListener {
        @Override
        public void onClicked() {
        }

        @Override
        public boolean onLongClicked() {
            return false;
        }

        @Override
        public void onCallClicked() {
        }

        @Override
        public void onChatClicked() {
        }
    }

    public interface WidthListener {
        void onWidthChanged(int measuredWidth);
    }

    private final AvatarView avatar;
    private final FrameLayout avatarFrame;
    private final android.widget.TextView badge;
    private final android.widget.TextView name;
    private final LinearLayout actions;
    private User user;
    private String fallbackDisplayName;
    private RecentListBar.UserStatus status = RecentListBar.UserStatus.CONNECTED;
    private ActionListener listener;
    private int badgeValue;
    private final ChatManager2.ChatObserver chatObserver = new ChatManager2.ChatObserver() {
        @Override
        public void onChatChanged(Chat chat) {
            updateBadge();
        }
    };

    public UserItemView(Context context) {
        super(context);
        int pad = dp(4);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(pad, pad, pad, pad);

        avatarFrame = new FrameLayout(context);
        avatarFrame.setPadding(dp(2), dp(2), dp(2), dp(2));
        avatar = new AvatarView(context);
        avatarFrame.addView(avatar, new LayoutParams(dp(48), dp(48)));
        badge = createBadge(avatarFrame);
        column.addView(avatarFrame);

        name = new android.widget.TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        name.setSingleLine(true);
        name.setMaxWidth(dp(64));
        column.addView(name);
        row.addView(column);

        actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(createAction(R.drawable.toktv_action_call, R.string.toktv_action_call, true));
        actions.addView(createAction(R.drawable.toktv_action_compose, R.string.toktv_action_chat, false));
        actions.setVisibility(GONE);
        row.addView(actions);
        addView(row);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return listener != null && listener.onLongClicked();
            }
        });
        bindUser();
    }

    /**
     * A hidden round red count, added to the top right corner of the frame.
     */
    static android.widget.TextView createBadge(FrameLayout frame) {
        Context context = frame.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        android.widget.TextView badge = new android.widget.TextView(context);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(Math.round(18 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE53935);
        background.setCornerRadius(9 * density);
        badge.setBackground(background);
        badge.setVisibility(GONE);
        frame.addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, Math.round(18 * density), Gravity.TOP | Gravity.END));
        return badge;
    }

    private View createAction(int iconRes, int labelRes, final boolean call) {
        ImageView action = new ImageView(getContext());
        action.setImageResource(iconRes);
        action.setContentDescription(getContext().getString(labelRes));
        action.setPadding(dp(8), dp(8), dp(8), dp(8));
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (call) {
                        listener.onCallClicked();
                    } else {
                        listener.onChatClicked();
                    }
                }
            }
        });
        action.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        return action;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the user; null shows the fallback picture and name.
     */
    public void setUser(User user) {
        this.user = user;
        bindUser();
    }

    public User getUser() {
        return user;
    }

    public void setFallbackPicture(int resId) {
        avatar.setFallbackPicture(resId);
    }

    public void setFallbackDisplayName(String displayName) {
        this.fallbackDisplayName = displayName;
        bindUser();
    }

    public void setStatus(RecentListBar.UserStatus status) {
        this.status = status;
        avatar.setAlpha(RecentListBar.UserStatus.WAITING.equals(status) ? 0.4f : 1.0f);
    }

    public RecentListBar.UserStatus getStatus() {
        return status;
    }

    /**
     * A highlighted item gets a ring around its avatar.
     */
    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setStroke(dp(2), 0xFFFFC107);
            avatarFrame.setBackground(ring);
        } else {
            avatarFrame.setBackground(null);
        }
    }

    /**
     * Opens the actions; the listener hears the item's new width once it is laid out.
     */
    public void showActions(final WidthListener widthListener) {
        actions.setVisibility(VISIBLE);
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                removeOnLayoutChangeListener(this);
                if (widthListener != null) {
                    widthListener.onWidthChanged(getMeasuredWidth());
                }
            }
        });
    }

    public void hideActions() {
        actions.setVisibility(GONE);
    }

    public boolean isShowingActions() {
        return actions.getVisibility() == VISIBLE;
    }

    /**
     * The number of unread messages from the user.
     */
    public int getBadgeValue() {
        return badgeValue;
    }

    private void bindUser() {
        avatar.setUser(user);
        String displayName = user != null ? user.getDisplayNameShort() : fallbackDisplayName;
        name.setText(displayName != null ? displayName : "");
        updateBadge();
    }

    private void updateBadge() {
        badgeValue = user != null ? ChatManager2.getUnreadForUser(getContext(), user) : 0;
        badge.setText(String.valueOf(badgeValue));
        badge.setVisibility(badgeValue > 0 ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ChatManager2.addChatObserver(chatObserver);
        updateBadge();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ChatManager2.removeChatObserver(chatObserver);
    }
}
