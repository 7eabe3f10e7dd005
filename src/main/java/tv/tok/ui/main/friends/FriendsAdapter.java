/*
 * Binds a cursor of users to friend rows in a RecyclerView, turning each row into a contact entry
 * with an optional section header and chat, call and add-to-call buttons. swapCursor replaces the
 * data and redraws every row. onBindViewHolder moves the shared cursor to the row, and to the row
 * before it, to decide whether the row starts a new group of equal friend status and online state.
 * Per-row permissions are worked out at bind time and stored on the FriendViewHolder, whose click
 * handlers read them later and forward to the single ContactActionListener. Headers group
 * correctly only when the cursor is already sorted by friend status and then online state.
 */
package tv.tok.ui.main.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.conference.ConferenceManager;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.view.AvatarView;
import tv.tok.view.UserDisplayNameView;

/*package*/ class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by every bind. Each onBindViewHolder call repositions it, so its current position
     * means nothing between calls. It may be null, which empties the list.
     */
    private Cursor cursor;
    /**
     * Receives chat, call and remove requests from every row. Clicks are dropped while it is null.
     */
    private ContactActionListener listener;

    public void setListener(ContactActionListener listener) {
        this.listener = listener;
    }

    /**
     * The previous cursor is not closed here, so the caller owns cursor lifetime. Passing null
     * empties the list through getItemCount.
     */
    public void swapCursor(Cursor newCursor) {
        this.cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null cursor this reports 0, so onBindViewHolder is never reached without data.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // One layout serves all rows. Section headers live inside each row rather than as separate
        // view types.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the view itself.
        FriendViewHolder viewHolder = new FriendViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.toktv_activity_main_fragment_friends__item_friend, parent, false)
        );
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FriendViewHolder vh = (FriendViewHolder) viewHolder;

        // The move is required because the cursor is shared and the previous bind left it at
        // another row.
        cursor.moveToPosition(position);

        User u = UserManager.userFromCursor(cursor);
        if (u == null) {
            // A row that cannot be turned into a User stays in the count but is hidden with GONE.
            vh.itemView.setVisibility(View.GONE);
        } else {
            vh.user = u;
            vh.itemView.setVisibility(View.VISIBLE);

            User prevObject;
            if (position > 0) {
                // This leaves the cursor one row back. The next bind repositions it before
                // reading, so it is not restored here.
                cursor.moveToPrevious();
                prevObject = UserManager.userFromCursor(cursor);
            } else {
                prevObject = null;
            }

            // Determine whether new section needs to be inserted
            boolean createSection =
                    prevObject == null
                            || prevObject.getFriendStatus() != u.getFriendStatus()
                            || prevObject.isOnline() != u.isOnline();

            // Example: rows sorted as online friend, online friend, offline friend get headers at
            // positions 0 and 2 only, because position 1 matches its predecessor on both friend
            // status and online state.
            if (createSection) {
                // Section matters, create it
                vh.statusSection.setVisibility(View.VISIBLE);
                // Hide section divider for first section at <position == 0> but display it for
                // the rest for separation between contact groups
                if (position > 0) {
                    vh.statusDivider.setVisibility(View.VISIBLE);
                } else {
                    vh.statusDivider.setVisibility(View.GONE);
                }
                // No item divider under a section header
                vh.divider.setVisibility(View.GONE);
                // Set group label
                if (u.getFriendStatus() == User.FriendStatus.BOTH) {
                    // Only mutual friends reach this branch. Online ones are labelled available
                    // and offline ones away.
                    if (u.isOnline()) {
                        vh.statusText.setText(R.string.toktv_friend_status_available);
                    } else {
                        vh.statusText.setText(R.string.toktv_friend_status_away);
                    }
                } else {
                    // Any friend status other than BOTH is labelled pending, whatever its online
                    // state.
                    vh.statusText.setText(R.string.toktv_friend_status_pending);
                }
            } else {
                // Section can be ignored, hide it
                vh.statusSection.setVisibility(View.GONE);
                // Show divider between contacts of the same group
                vh.divider.setVisibility(View.VISIBLE);
            }

            // Check whether action buttons need to be displayed; they display only for friends
            // and only if they have the necessary capabilities
            boolean canTalk;
            final boolean canChat;
            // Stays false unless the current user is hosting a conference with room for this
            // contact.
            boolean canAddToCall = false;
            final boolean canRemove;
            // Only mutual friends get any action. Every other status falls to the else branch with
            // all actions off.
            if (u.getFriendStatus() == User.FriendStatus.BOTH) {
                canChat = true;
                // A direct call needs both the global switch in TokTvConfig and the contact's TALK
                // capability.
                canTalk = TokTvConfig.callsEnabled && u.hasCapability(User.Capability.TALK);
                if (ConferenceManager.isInConference()) {
                    // Add to the call only if there is room in the conference
                    List<User> others = new ArrayList<>();
                    // The invited users are copied into a list so that contains and size can be
                    // used on them.
                    Collections.addAll(others, ConferenceManager.getInvitedUsers());
                    // Example: with two users invited and this contact not among them, the host
                    // sees add-to-call. With three invited, or with the contact already invited,
                    // it stays hidden. A participant who is not hosting never gets it.
                    if (ConferenceManager.isHosting() && !others.contains(u) && others.size() < 3 && (TokTvConfig.callsEnabled && u.hasCapability(User.Capability.TALK))) {
                        // Can add this person to the call
                        canAddToCall = true;
                    }
                    // No direct call while in a conference
                    canTalk = false;
                }
                // A contact with the PERMANENT capability gets no long-press remove menu.
                canRemove = !u.hasCapability(User.Capability.PERMANENT);
            } else {
                canTalk = canChat = canRemove = false;
            }
            // Stored on the holder because the click handlers run later and must use the values
            // from the latest bind.
            vh.canChat = canChat;
            vh.canCall = canTalk;
            vh.canAddToCall = canAddToCall;
            vh.canRemove = canRemove;
            // Set avatar/status, display name
            vh.avatar.setUser(u);
            vh.displayName.setUser(u);
            // Display action buttons
            vh.chatButton.setVisibility(canChat ? View.VISIBLE : View.INVISIBLE);
            vh.callButton.setVisibility(canTalk ? View.VISIBLE : View.INVISIBLE);
            vh.addToCallButton.setVisibility(canAddToCall ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The hosting fragment implements this. Both the call button and the add-to-call button report
     * through onCallClicked.
     */
    public interface ContactActionListener {
        void onChatClicked(User u);
        void onCallClicked(User u);

        /**
         * Called when removal of the contact is requested
         */
        void onRemoveClicked(User contact);
    }

    /**
     * A non-static inner class, so its handlers read the adapter's current listener at click time
     * rather than one captured when the holder was built.
     */
    private class FriendViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each successful bind. The click handlers pass it to the listener.
         */
        User user;
        /**
         * Enable chat button
         */
        boolean canChat;
        /**
         * Enable call button
         */
        boolean canCall;
        /**
         * Enable "add to call" button
         */
        boolean canAddToCall;
        /**
         * Enable long-click remove action
         */
        boolean canRemove;

        // Keep views
        View itemView;
        View statusSection;
        View statusDivider;
        TextView statusText;
        View divider;
        AvatarView avatar;
        UserDisplayNameView displayName;
        View chatButton;
        View callButton;
        View addToCallButton;

        FriendViewHolder(View view) {
            super(view);

            // This field hides RecyclerView.ViewHolder's own itemView, but it holds the same view
            // object.
            itemView = view;

            statusSection = view.findViewById(R.id.toktv_section_container);
            statusDivider = view.findViewById(R.id.toktv_section_divider);
            statusText = (TextView) view.findViewById(R.id.toktv_section_title);
            divider = view.findViewById(R.id.toktv_divider);
            avatar = (AvatarView) view.findViewById(R.id.toktv_avatar);
            displayName = (UserDisplayNameView) view.findViewById(R.id.toktv_displayname);
            chatButton = view.findViewById(R.id.toktv_action_chat);
            callButton = view.findViewById(R.id.toktv_action_call);
            addToCallButton = view.findViewById(R.id.toktv_action_addtocall);

            // Set click listeners
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send callback
                    if (listener != null && canChat) {
                        listener.onChatClicked(user);
                    }
                }
            });

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send callback
                    if (listener != null && canCall) {
                        listener.onCallClicked(user);
                    }
                }
            });

            addToCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Send callback
                    if (listener != null && canAddToCall) {
                        // Uses the same callback as the call button, gated by canAddToCall instead
                        // of canCall.
                        listener.onCallClicked(user);
                    }
                }
            });

            // Listen for long press
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false for a contact that cannot be removed leaves the long press
                    // unconsumed.
                    boolean handled = false;
                    if (canRemove) {
                        // Prompt for remove
                        final Context context = v.getContext();
                        final String[] items = {
                                context.getString(R.string.toktv_action_remove)
                        };
                        // The themed wrapper applies the TokTv dialog style to the one-item menu.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(context, R.style.TokTv_Dialog)
                        );
                        builder.setTitle(user.getDisplayName());
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // The only item is the remove action
                                    if (which == 0) {
                                        listener.onRemoveClicked(user);
                                    }
                                }
                            }
                        });
                        // If show throws, the failure is only printed, and the press still counts
                        // as handled.
                        try {
                            builder.show();
                        } catch (Throwable t) {
                            // Ignore failures to show the dialog
                            t.printStackTrace();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }
    }
}
