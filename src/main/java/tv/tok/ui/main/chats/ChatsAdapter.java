package tv.tok.ui.main.chats;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.user.User;
import tv.tok.view.AvatarView;

/**
 * The rows of the chat list, from the chats cursor: avatar, the other user's name or the group's
 * subject, when the last message came and the number of unread messages. Between start and stop
 * the rows follow chat changes.
 */
/*package*/ class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatViewHolder> {

    public interface ChatSelectionListener {
        void onChatSelected(Chat chat);
    }

    private final Context context;
    /**
     * Not owned here; this adapter never closes a cursor.
     */
    private Cursor cursor;
    private ChatSelectionListener listener;
    private final ChatManager2.ChatObserver chatObserver = new ChatManager2.ChatObserver() {
        @Override
        public void onChatChanged(Chat chat) {
            notifyDataSetChanged();
        }
    };

    public ChatsAdapter(Context context) {
        this.context = context;
    }

    public void setChatSelectionListener(ChatSelectionListener listener) {
        this.listener = listener;
    }

    public void start() {
        ChatManager2.addChatObserver(chatObserver);
    }

    public void stop() {
        ChatManager2.removeChatObserver(chatObserver);
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder();
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        cursor.moveToPosition(position);
        Chat chat = ChatManager2.chatFromCursor(cursor);
        holder.chat = chat;
        User user = chat.getUser();
        if (Chat.Type.PRIVATE.equals(chat.getType()) && user != null) {
            holder.avatar.setUser(user);
            holder.title.setText(user.getDisplayName());
        } else {
            String subject = chat.getGroupSubject() != null ? chat.getGroupSubject() : "";
            holder.avatar.setUser(null);
            holder.avatar.setInitialsFrom(subject);
            holder.title.setText(subject);
        }
        Date last = chat.getLastMessageTimestamp();
        holder.time.setText(last != null ? DateUtils.getRelativeTimeSpanString(last.getTime()) : "");
        int unread = chat.getUnread();
        holder.unread.setText(String.valueOf(unread));
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {
        private Chat chat;
        private final AvatarView avatar;
        private final TextView title;
        private final TextView time;
        private final TextView unread;

        private ChatViewHolder() {
            super(new LinearLayout(context));
            float density = context.getResources().getDisplayMetrics().density;
            int pad = Math.round(16 * density);
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            avatar = new AvatarView(context);
            int size = Math.round(48 * density);
            row.addView(avatar, new LinearLayout.LayoutParams(size, size));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, pad, 0);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setSingleLine(true);
            texts.addView(title);
            time = new TextView(context);
            time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            texts.addView(time);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            unread = new TextView(context);
            unread.setTextColor(0xFFFFFFFF);
            unread.setGravity(Gravity.CENTER);
            unread.setMinWidth(Math.round(22 * density));
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(0xFFE53935);
            badge.setCornerRadius(11 * density);
            unread.setBackground(badge);
            row.addView(unread, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(22 * density)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && chat != null) {
                        listener.onChatSelected(chat);
                    }
                }
            });
        }
    }
}
