/*
 * Shows friends from a cursor as tappable rows and reports the tapped user through
 * OnUserClickListener. No observer is registered on the cursor, so the list refreshes only when
 * setCursor is called. Each bind moves the cursor to the row and builds a User with
 * UserManager.userFromCursor. It then fills the avatar and name and installs a click handler that
 * captures that user.
 */
package tv.tok.ui.chatmanagement;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class NewChatFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    private OnUserClickListener listener;
    
    public void setListener(OnUserClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * The previous cursor is neither closed nor unregistered here; replacing it only triggers a
     * full rebind.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null cursor gives an empty list.
        return (cursor != null) ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.toktv_activity_newchat__item_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FriendViewHolder vh = (FriendViewHolder) holder;
        cursor.moveToPosition(position);
        User user = UserManager.userFromCursor(cursor);

        // A row whose cursor data yields no User is hidden with GONE but still counted, so
        // positions keep matching cursor rows.
        if (user == null) {
            vh.root.setVisibility(View.GONE);
        } else {
            vh.root.setVisibility(View.VISIBLE);
            // Only the first row (position 0) hides its divider; for example, rows 1, 2 and 3 each
            // show one.
            if (position > 0) {
                vh.divider.setVisibility(View.VISIBLE);
            } else {
                vh.divider.setVisibility(View.GONE);
            }
            vh.avatar.setUser(user);
            vh.displayName.setUser(user);
            
            // A fresh handler is set on every bind so a recycled row reports its current user. The
            // listener field is read at click time, so setListener takes effect even for rows that
            // are already bound.
            vh.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserClick(user);
                    }
                }
            });
        }
    }

    private class FriendViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View divider;
        public AvatarView avatar;
        public UserDisplayNameView displayName;
        
        public FriendViewHolder(View view) {
            super(view);
            root = view;
            divider = root.findViewById(R.id.toktv_divider);
            avatar = (AvatarView) root.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) root.findViewById(R.id.toktv_displayname);
        }
    }
    
    /**
     * Receives the User of the row that was tapped.
     */
    public interface OnUserClickListener {
        void onUserClick(User user);
    }
}
