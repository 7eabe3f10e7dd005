package tv.tok.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;

/**
 * One group chat in the recent list bar: the subject's initials with an unread badge, and the
 * subject below.
 */
public class GroupChatItemView extends FrameLayout implements RecentListBar.ListItem {

    public interface ItemListener {
        void onClicked();
    }

    /**
     * An item listener that does nothing; subclasses pick what they handle.
     */
    public static class NoOpItemListener implements ItemListener {
        @Override
        public void onClicked() {
        }
    }

    private final AvatarView avatar;
    private final android.widget.TextView badge;
    private final android.widget.TextView subject;
    private Chat chat;
    private ItemListener listener;
    private final ChatManager2.ChatObserver chatObserver = new ChatManager2.ChatObserver() {
        @Override
        public void onChatChanged(Chat changed) {
            if (changed != null && changed.equals(chat)) {
                chat = changed;
                bindChat();
            }
        }
    };

    public GroupChatItemView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(4 * density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(pad, pad, pad, pad);

        FrameLayout avatarFrame = new FrameLayout(context);
        avatarFrame.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        avatar = new AvatarView(context);
        int avatarSize = Math.round(48 * density);
        avatarFrame.addView(avatar, new LayoutParams(avatarSize, avatarSize));
        badge = UserItemView.createBadge(avatarFrame);
        column.addView(avatarFrame);

        subject = new android.widget.TextView(context);
        subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        subject.setSingleLine(true);
        subject.setMaxWidth(Math.round(64 * density));
        column.addView(subject);
        addView(column);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
        bindChat();
    }

    public Chat getChat() {
        return chat;
    }

    private void bindChat() {
        String text = chat != null && chat.getGroupSubject() != null ? chat.getGroupSubject() : "";
        avatar.setUser(null);
        avatar.setInitialsFrom(text);
        subject.setText(text);
        int unread = chat != null && chat.getGroupId() != null ? ChatManager2.getUnreadForGroup(getContext(), chat.getGroupId()) : 0;
        badge.setText(String.valueOf(unread));
        badge.setVisibility(unread > 0 ? VISIBLE : GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ChatManager2.addChatObserver(chatObserver);
        bindChat();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ChatManager2.removeChatObserver(chatObserver);
    }
}
