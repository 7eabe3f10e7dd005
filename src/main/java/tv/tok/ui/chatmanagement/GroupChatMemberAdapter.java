/*
 * Shows group chat members from a cursor in a RecyclerView, one row per cursor position with the
 * member's avatar and display name. swapCursor installs a new cursor and moves the data-set
 * observer onto it. The observer flips cursorReady as that cursor changes or is invalidated.
 * getItemCount reports zero while the cursor is not ready, so rows are not bound against an
 * invalidated cursor. Every change leads to notifyDataSetChanged, which rebinds all rows.
 */
package tv.tok.ui.chatmanagement;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.tok.R;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.GroupChatMember;
import tv.tok.user.User;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class GroupChatMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    private final CursorObserver observer = new CursorObserver();
    private Cursor cursor;
    /**
     * False when there is no cursor or after onInvalidated; set to true by swapCursor with a
     * non-null cursor or by onChanged.
     */
    private boolean cursorReady;
    
    public void swapCursor(final Cursor newCursor) {
        // Unregistering from the old cursor first stops its later changes from refreshing this
        // adapter. The old cursor is only detached here, not closed.
        if (cursor != null) {
            cursor.unregisterDataSetObserver(observer);
            cursor = null;
        }
        cursor = newCursor;
        if (cursor != null) {
            cursorReady = true;
            cursor.registerDataSetObserver(observer);
        } else {
            cursorReady = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows while not ready means RecyclerView never calls onBindViewHolder on an
        // invalidated cursor.
        return (cursorReady) ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.toktv_activity_groupchat_options__item_member, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // memberFromCursor reads whichever row the shared cursor is on, so it must first be moved
        // to this position.
        cursor.moveToPosition(position);
        GroupChatMember member = ChatManager2.memberFromCursor(cursor);
        MemberViewHolder vh = (MemberViewHolder) holder;
        User user = member.getUser();
        
        vh.avatar.setUser(user);
        vh.displayName.setUser(user);
    }
    
    private class CursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // A change after an invalidation, such as a requery, makes the cursor usable again.
            cursorReady = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            cursorReady = false;
            notifyDataSetChanged();
        }
    }
    
    private class MemberViewHolder extends RecyclerView.ViewHolder {
        AvatarView avatar;
        UserDisplayNameView displayName;
            
        MemberViewHolder(View view) {
            super(view);
            avatar = (AvatarView) view.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) view.findViewById(R.id.toktv_displayname);
        }
    }
}
