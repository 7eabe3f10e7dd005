/*
 * RecyclerView adapter with one row per cursor row. Each row is turned into a User with
 * UserManager.userFromCursor and drawn with its avatar and display name. swapCursor replaces the
 * cursor and redraws every row, and a null cursor gives an empty list. Tapping a row passes its
 * user to the optional click listener.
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

class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnUserClickListener {
        void onUserClick(User user);
    }

    private Cursor cursor;

    private OnUserClickListener listener;

    public void setListener(OnUserClickListener listener) {
        this.listener = listener;
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, so onCreateViewHolder ignores viewType.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.toktv_activity_newchat__item_friend, parent, false);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
        FriendViewHolder holder = (FriendViewHolder) _holder;
        // The cursor is non-null here, because getItemCount returns 0 without one. It must be
        // moved to the row before it is read.
        cursor.moveToPosition(position);
        final User user = UserManager.userFromCursor(cursor);
        if (user == null) {
            // A row whose data yields no user is hidden but still counted, so positions keep
            // matching the cursor.
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            // divider
            if (position > 0) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
            // content
            holder.avatarView.setUser(user);
            holder.displayNameView.setUser(user);
            // The listener is read at tap time, so a later setListener still applies; each bind
            // captures its own user.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onUserClick(user);
                    }
                }
            });
        }
    }

    /**
     * Caches the row's child views, so findViewById runs once per holder instead of on every bind.
     */
    private class FriendViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private View divider;
        private AvatarView avatarView;
        private UserDisplayNameView displayNameView;
        private FriendViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.divider = itemView.findViewById(R.id.toktv_divider);
            this.avatarView = (AvatarView) itemView.findViewById(R.id.toktv_avatar);
            this.displayNameView = (UserDisplayNameView) itemView.findViewById(R.id.toktv_displayname);
        }
    }

}
