/*
 * Lists a fixed set of users for a RecyclerView, each row showing the user's avatar and display
 * name. setUsers copies the given users into an internal list, which getItemCount and
 * onBindViewHolder read, and then rebinds every row.
 */
package tv.tok.ui.chatmanagement;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

class GroupSubjectMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Owned by the adapter and refilled only by setUsers, so later edits to the caller's list do
     * not show here until setUsers is called again.
     */
    private final List<User> users = new ArrayList<User>();
    
    public void setUsers(List<User> users) {
        this.users.clear();
        // A null argument just leaves the list empty; for example, setUsers(null) makes
        // getItemCount return 0.
        if (users != null) {
            this.users.addAll(users);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubjectMemberViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.toktv_activity_newgroupchat_subject__item_member, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position indexes the list directly; this stays in range because the list only changes
        // inside setUsers, which then calls notifyDataSetChanged.
        User user = users.get(position);
        SubjectMemberViewHolder vh = (SubjectMemberViewHolder) holder;

        vh.avatar.setUser(user);
        vh.displayName.setUser(user);
    }

    private class SubjectMemberViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public UserDisplayNameView displayName;
        
        public SubjectMemberViewHolder(View view) {
            super(view);
            avatar = (AvatarView) view.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) view.findViewById(R.id.toktv_displayname);
        }
    }
}
