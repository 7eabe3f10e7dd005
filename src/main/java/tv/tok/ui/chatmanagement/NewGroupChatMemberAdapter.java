/*
 * Lists friends from a cursor as rows that can be toggled into a selection for a new group chat.
 * The adapter keeps its own selectedUsers list. addSelected and removeSelected change that list
 * from outside and rebind all rows. Tapping a row instead asks MemberSelectionListener whether the
 * change is allowed, then updates the list and only that row's mark. Each bind derives the check
 * mark from selectedUsers, so that list decides what appears selected.
 */
package tv.tok.ui.chatmanagement;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class NewGroupChatMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    /**
     * Lookups use List.contains and remove, so they depend on User.equals. addSelected does not
     * check for duplicates: adding a user twice stores two entries, and one removeSelected removes
     * only one of them.
     */
    private final List<User> selectedUsers = new ArrayList<User>();
    private MemberSelectionListener listener;
    
    public void setListener(MemberSelectionListener listener) {
        this.listener = listener;
    }
    
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }
    
    public void addSelected(User user) {
        selectedUsers.add(user);
        notifyDataSetChanged();
    }
    
    public void removeSelected(User user) {
        selectedUsers.remove(user);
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
        return new NewGroupMemberViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.toktv_activity_newgroupchat_members__item_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        NewGroupMemberViewHolder vh = (NewGroupMemberViewHolder) holder;
        cursor.moveToPosition(position);
        final User user = UserManager.userFromCursor(cursor);
        // Rows with no User stay counted but are hidden, keeping positions aligned with the
        // cursor.
        if (user == null) {
            vh.root.setVisibility(View.GONE);
        } else {
            vh.root.setVisibility(View.VISIBLE);
            if (position > 0) {
                vh.divider.setVisibility(View.VISIBLE);
            } else {
                vh.divider.setVisibility(View.GONE);
            }
            vh.avatar.setUser(user);
            vh.displayName.setUser(user);
            // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift
            // when selection changes.
            vh.selectedMark.setVisibility(!selectedUsers.contains(user) ? View.INVISIBLE : View.VISIBLE);
            vh.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener both branches end with allowed false, so taps change
                    // nothing until setListener is called. For example, a selected user stays
                    // selected when listener is null.
                    boolean allowed = true;
                    if (selectedUsers.contains(user)) {
                        // The listener can veto removing a user who is already selected.
                        if(listener != null && listener.canDeselect(user)) {
                            allowed = true;
                        } else {
                            allowed = false;
                        }

                        if(allowed) {
                            selectedUsers.remove(user);
                            // The mark is changed on the bound holder instead of calling
                            // notifyDataSetChanged, so only this row updates.
                            vh.selectedMark.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // The listener can veto adding an unselected user, for example to cap the
                        // group size.
                        if(listener != null && listener.canSelect(user)) {
                            allowed = true;
                        } else {
                            allowed = false;
                        }

                        if(allowed) {
                            selectedUsers.add(user);
                            vh.selectedMark.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    private class NewGroupMemberViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View divider;
        public AvatarView avatar;
        public UserDisplayNameView displayName;
        public View selectedMark;
        
        public NewGroupMemberViewHolder(View view) {
            super(view);
            root = view;
            divider = root.findViewById(R.id.toktv_divider);
            avatar = (AvatarView) root.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) root.findViewById(R.id.toktv_displayname);
            selectedMark = root.findViewById(R.id.toktv_selected);
            // The mark starts hidden until onBindViewHolder sets it from selectedUsers.
            selectedMark.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Consulted on each tap before the selection changes. addSelected and removeSelected bypass
     * these checks.
     */
    public interface MemberSelectionListener {
        public boolean canSelect(User user);
        public boolean canDeselect(User user);
    }
}
