package tv.tok.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.TokTv;
import tv.tok.LoginUiListener;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.onboarding.OnboardingState;
import tv.tok.recent.ChatRecentItem;
import tv.tok.recent.RecentItem;
import tv.tok.recent.RecentListListener;
import tv.tok.recent.RecentListManager;
import tv.tok.recent.UserRecentItem;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.user.User;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

/**
 * Visual list of recent chats, groups and users that were called.
 */
public class RecentListBar extends FrameLayout {

    // XML widgets
    private HorizontalScrollView scroller;
    private android.widget.TextView callTitle;
    private LinearLayout callSection;
    private LinearLayout recentsSection;
    private UserItemView meItem;
    private View chatsButton;
    private View friendsButton;
    private android.widget.TextView chatsBadge;

    // Listener for list events
    private Listener listener;

    // Recent list listener
    private RecentListObserver recentListListener;

    // Chat change listener
    private ChatChangeListener chatChangeListener;

    // Holds the current registration status
    private RegistrationStatus registrationStatus;

    // Holds the current registered user
    private User user;

    // Holds the current call type
    private CallType callType;

    // Holds a user item that may be remaining open after the user clicked it
    private UserItemView expandedItem;

    // Holds the users that have been invited to the call
    private final List<User> invitedUsers = new ArrayList<User>();

    /**
     * Creates a new list.
     * @param context The context
     */
    public RecentListBar(Context context) {
        super(context);
        setUp(context);
    }

    /**
     * Creates a new list.
     * @param context The context
     * @param attrs The attributes
     */
    public RecentListBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    /**
     * Creates a new list.
     * @param context The context
     * @param attrs The attributes
     * @param defStyle The style
     */
    public RecentListBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context);
    }

    /**
     * Sets up the list.
     * @param context The context
     */
    private void setUp(Context context) {
        // Create listeners
        recentListListener = new RecentListObserver();
        chatChangeListener = new ChatChangeListener();

        // Default values
        user = null;
        registrationStatus = RegistrationStatus.NOT_REGISTERED;

        // Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.toktv_view_recentlistbar, this, true);

        // Find XML widgets
        scroller = (HorizontalScrollView)findViewById(R.id.toktv_recentlistbar_scroller);
        callTitle = (android.widget.TextView)findViewById(R.id.toktv_recentlistbar_section_call_title);
        callSection = (LinearLayout)findViewById(R.id.toktv_recentlistbar_section_call);
        recentsSection = (LinearLayout)findViewById(R.id.toktv_recentlistbar_section_recents);
        chatsButton = findViewById(R.id.toktv_recentlistbar_chats);
        chatsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChatsClicked();
                }
            }
        });
        friendsButton = findViewById(R.id.toktv_recentlistbar_friends);
        friendsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFriendsClicked();
                }
            }
        });
        chatsBadge = (android.widget.TextView)findViewById(R.id.toktv_recentlistbar_chats_badge);
        chatsBadge.setVisibility(INVISIBLE);

        // Set up the me item
        meItem = new UserItemView(context);
        meItem.setFallbackPicture(R.drawable.toktv_me);
        meItem.setFallbackDisplayName(context.getString(R.string.toktv_me));
        meItem.setListener(new UserItemView.NoOpActionListener() {
            @Override
            public void onClicked() {
                if (listener != null) {
                    // Registered users also notify the onboarding state. While registering, clicks
                    // are ignored. When not registered, only the listener is told.
                    if (RegistrationStatus.REGISTERED.equals(registrationStatus)) {
                        OnboardingState.getInstance().markVisitProfileActionDone();
                        listener.onMeClicked();
                    }
                    else if (!RegistrationStatus.REGISTERING.equals(registrationStatus)) {
                        listener.onMeClicked();
                    }
                }
            }
            @Override
            public boolean onLongClicked() {
                // Long press does nothing and reports unhandled unless registered.
                if (!RegistrationStatus.REGISTERED.equals(registrationStatus)) {
                    return false;
                }
                // Check for custom long-press action
                LoginUiListener loginUiListener = TokTv.getSdkListener();
                // A global login UI listener takes precedence over the logout prompt.
                if (loginUiListener != null) {
                    loginUiListener.onLongPress();
                    return true;
                }
                // Prompt to log out
                if (user != null && listener != null) {
                    Account account = Session.getSession();
                    String accountName = account != null ? account.getName() : null;
                    // Without a non-empty account name there is nothing to log out of, so no
                    // dialog is shown.
                    if (!StringUtils.isNotEmpty(accountName)) {
                        return false;
                    }
                    showLogoutDialog();
                    return true;
                }
                return false;
            }

        });
        // The me item is always child 0 of the call section. The invite loops in clearCall,
        // updateInviteStatus and removeInvite start at index 1 for that reason, and they cast
        // every later child to UserItemView.
        callSection.addView(meItem, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates a user item for the given user.
     * @param recent The recent item
     * @return The view
     */
    private UserItemView createUserItem(final UserRecentItem recent) {
        final User user = recent.getUser();
        final UserItemView item = new UserItemView(getContext());
        // The recent key is stored as the tag. bringToFront, moveToEnd and removeRecent find an
        // existing view by comparing it with this tag.
        item.setTag(recent.getKey());
        item.setUser(user);
        item.setListener(new UserItemView.NoOpActionListener() {
            @Override
            public void onClicked() {
                toggleExpandedItem(item);
            }
            @Override
            public void onCallClicked() {
                item.hideActions();
                if (listener != null) {
                    listener.onCallUser(user);
                }
            }
            @Override
            public void onChatClicked() {
                item.hideActions();
                if (listener != null) {
                    listener.onChatWithUser(user);
                }
            }
        });
        return item;
    }

    /**
     * Creates a chat item for the given chat.
     * @param recent The recent item
     * @return The view
     */
    private GroupChatItemView createChatItem(final ChatRecentItem recent) {
        final Chat chat = recent.getChat();
        GroupChatItemView chatView = new GroupChatItemView(getContext());
        chatView.setTag(recent.getKey());
        chatView.setChat(chat);
        chatView.setListener(new GroupChatItemView.NoOpItemListener() {
            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onChatClicked(chat.getId());
                }
            }
        });
        return chatView;
    }

    /**
     * Sets the list of recent items.
     * @param items The list
     */
    private void setRecents(List<RecentItem> items) {
        recentsSection.removeAllViews();
        // Items of any other RecentItem subtype are skipped without a view.
        for (RecentItem recent : items) {
            if (recent instanceof UserRecentItem) {
                recentsSection.addView(createUserItem((UserRecentItem)recent));
            }
            else if (recent instanceof ChatRecentItem) {
                recentsSection.addView(createChatItem((ChatRecentItem)recent));
            }
        }
        // The badge subtracts the unread counts of the items shown, so it must be recomputed
        // whenever the set of items changes.
        updateBadge();
    }

    /**
     * Brings a recent to the front of the list.
     * @param recent The recent item
     */
    private void bringToFront(RecentItem recent) {
        String tag = recent.getKey();
        View view = null;
        for (int i=0; i<recentsSection.getChildCount(); i++) {
            view = recentsSection.getChildAt(i);
            if (tag.equals(view.getTag())) {
                break;
            }
            // Resetting on each miss means view is non-null after the loop only when a tagged
            // match was found.
            view = null;
        }
        // An existing view is only reordered, so the badge is unchanged. A new view adds its
        // unread count to the subtraction, hence the update.
        if (view != null) {
            recentsSection.removeView(view);
            recentsSection.addView(view, 0);
        }
        else {
            if (recent instanceof UserRecentItem) {
                recentsSection.addView(createUserItem((UserRecentItem)recent), 0);
            }
            else if (recent instanceof ChatRecentItem) {
                recentsSection.addView(createChatItem((ChatRecentItem)recent), 0);
            }
            updateBadge();
        }
    }

    /**
     * Moves a recent item to the end of the list.
     * @param recent The recent item
     */
    private void moveToEnd(RecentItem recent) {
        String tag = recent.getKey();
        View view = null;
        for (int i=0; i<recentsSection.getChildCount(); i++) {
            view = recentsSection.getChildAt(i);
            if (tag.equals(view.getTag())) {
                break;
            }
            view = null;
        }
        // Same lookup as bringToFront, but the item goes to the last position instead of index 0.
        if (view != null) {
            recentsSection.removeView(view);
            recentsSection.addView(view);
        }
        else {
            if (recent instanceof UserRecentItem) {
                recentsSection.addView(createUserItem((UserRecentItem)recent));
            }
            else if (recent instanceof ChatRecentItem) {
                recentsSection.addView(createChatItem((ChatRecentItem)recent));
            }
            updateBadge();
        }
    }

    /**
     * Removes a recent item from the list.
     * @param recent The recent item
     */
    private void removeRecent(RecentItem recent) {
        String tag = recent.getKey();
        View view = null;
        for (int i=0; i<recentsSection.getChildCount(); i++) {
            view = recentsSection.getChildAt(i);
            if (tag.equals(view.getTag())) {
                break;
            }
            view = null;
        }
        if (view != null) {
            recentsSection.removeView(view);
            updateBadge();
        }
    }

    /**
     * Called when the view is attached to the window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events are only received while attached, so changes made while detached are caught up
        // here before listening resumes.
        updateBadge();
        RecentListManager.addListener(recentListListener);
        ChatManager2.addChatObserver(chatChangeListener);
    }

    /**
     * Called when the view is detached from the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach pairs with the registration in onAttachedToWindow.
        ChatManager2.removeChatObserver(chatChangeListener);
        RecentListManager.removeListener(recentListListener);
    }

    /**
     * Sets the listener for list events.
     * @param listener The listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Closes the expanded item, if any.
     * @return True if an item was closed, otherwise false
     */
    public boolean closeExpandedItem() {
        if (expandedItem != null && expandedItem.isShowingActions()) {
            expandedItem.hideActions();
            return true;
        }
        return false;
    }

    /**
     * Refreshes the highlight (if any) on the current user.
     */
    public void refreshHighlight() {
        meItem.setHighlighted(OnboardingState.getInstance().shouldShowVisitProfilePrompt());
    }

    /**
     * Clears the highlight from the current user, if any.
     */
    public void clearHighlight() {
        meItem.setHighlighted(false);
    }

    /**
     * Sets the registration status.
     * @param status The status
     * @param user The user, or null if not registered
     */
    public void setRegistrationStatus(RegistrationStatus status, User user) {
        registrationStatus = status;
        // While registering, the me item shows a waiting state and keeps the screen on. The
        // recents, chats and friends views fade out.
        if (RegistrationStatus.REGISTERING.equals(status)) {
            this.user = null;
            meItem.setUser(null);
            meItem.setStatus(UserStatus.WAITING);
            meItem.setKeepScreenOn(true);
            // Visibility checks keep a fade from restarting on views already in the target state.
            if (recentsSection.getVisibility() == VISIBLE) {
                FadeOut.create(recentsSection).start();
            }
            if (chatsButton.getVisibility() == VISIBLE) {
                FadeOut.create(chatsButton).start();
            }
            if (friendsButton.getVisibility() == VISIBLE) {
                FadeOut.create(friendsButton).start();
            }
        }
        else {
            // Any status other than REGISTERED clears the stored user, even if one is passed.
            if (RegistrationStatus.REGISTERED.equals(status)) {
                this.user = user;
                meItem.setUser(user);
            }
            else {
                this.user = null;
                meItem.setUser(null);
            }
            meItem.setStatus(UserStatus.CONNECTED);
            meItem.setKeepScreenOn(false);
            if (recentsSection.getVisibility() != VISIBLE) {
                FadeIn.create(recentsSection).start();
            }
            if (chatsButton.getVisibility() != VISIBLE) {
                FadeIn.create(chatsButton).start();
            }
            if (friendsButton.getVisibility() != VISIBLE) {
                FadeIn.create(friendsButton).start();
            }
        }
    }

    /**
     * Sets the current call as owned by or joined to the current user.
     * @param owned Whether the user owns the call, or otherwise joined to it
     */
    public void setCall(boolean owned) {
        // Starting a new call drops all invites of the previous one.
        if (callType != null) {
            clearCall();
        }
        callType = owned ? CallType.OWNED : CallType.INVITED;
        callTitle.setText(getContext().getString(R.string.toktv_recentlistbar_section_call));
    }

    /**
     * Clears the list of current invites.
     */
    public void clearCall() {
        // Does nothing when no call is active, so repeated calls are harmless.
        if (callType != null) {
            callType = null;
            callTitle.setText("");
            invitedUsers.clear();
            // The expanded reference is cleared only if its actions are still showing.
            if (expandedItem != null && expandedItem.isShowingActions()) {
                expandedItem.hideActions();
                expandedItem = null;
            }
            // Items are collected first because removing children while indexing would shift the
            // later ones.
            List<UserItemView> remove = new ArrayList<UserItemView>();
            for (int i=1; i<callSection.getChildCount(); i++) {
                remove.add((UserItemView)callSection.getChildAt(i));
            }
            for (UserItemView item : remove) {
                callSection.removeView(item);
            }
            // Restores every recent user item that addInvite hid for the call.
            for (int i=0; i<recentsSection.getChildCount(); i++) {
                View view = recentsSection.getChildAt(i);
                if (view instanceof UserItemView && view.getVisibility() != VISIBLE) {
                    view.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Adds an invite to the invite list if it does not exist yet.
     * @param invitedUser The invited user
     * @param status The status of the invite
     */
    public void addInvite(final User invitedUser, final UserStatus status) {
        // Invites are ignored when no call is active or the user is already invited (by equals).
        if (callType != null && !invitedUsers.contains(invitedUser)) {
            invitedUsers.add(invitedUser);
            final UserItemView item = new UserItemView(getContext());
            item.setUser(invitedUser);
            item.setStatus(status);
            item.setListener(new UserItemView.NoOpActionListener() {
                @Override
                public void onClicked() {
                    // The lookup goes through invitedUsers, so once an invite is cancelled, clicks
                    // on its item do nothing.
                    User target = null;
                    for (User user : invitedUsers) {
                        if (user.equals(invitedUser)) {
                            target = user;
                            break;
                        }
                    }
                    if (target != null) {
                        // Only mutual friends (BOTH) get a chat option.
                        final boolean isFriend = target.getFriendStatus() == User.FriendStatus.BOTH;
                        // A waiting invite asks for confirmation to cancel. A connected mutual
                        // friend opens a chat directly. A connected non-friend does nothing.
                        if (UserStatus.WAITING.equals(item.getStatus())) {
                            final User userCopy = target;
                            Context context = getContext();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
                            builder.setTitle(context.getString(R.string.toktv_callbar_cancelinvite));
                            builder.setMessage(context.getString(R.string.toktv_callbar_cancelinvite_confirm_message, invitedUser.getDisplayName()));
                            builder.setPositiveButton(context.getString(R.string.toktv_callbar_cancelinvite), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Only the bookkeeping list is updated here. The item stays in
                                    // the call section until removeInvite is called.
                                    invitedUsers.remove(userCopy);
                                    if (listener != null) {
                                        listener.onCancelInvite(userCopy);
                                    }
                                }
                            });
                            if (isFriend) {
                                builder.setNeutralButton(R.string.toktv_action_chat, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (listener != null) {
                                            listener.onChatWithUser(userCopy);
                                        }
                                    }
                                });
                            }
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                        else if (isFriend) {
                            if (listener != null) {
                                listener.onChatWithUser(target);
                            }
                        }
                    }
                }
            });
            callSection.addView(item);
            // The matching recent user item is hidden so the user appears only once while invited.
            for (int i=0; i<recentsSection.getChildCount(); i++) {
                View view = recentsSection.getChildAt(i);
                if (view instanceof UserItemView && invitedUser.equals(((UserItemView)view).getUser())) {
                    view.setVisibility(GONE);
                }
            }
            // Scrolls back to the start so the newly added invite in the call section can be seen.
            scroller.scrollTo(0, 0);
        }
    }

    /**
      * Updates the status of an invite in the invite list.
      * @param user The invited user
      * @param status The new status
      */
     public void updateInviteStatus(User user, UserStatus status) {
         for (int i=1; i<callSection.getChildCount(); i++) {
             final UserItemView item = (UserItemView)callSection.getChildAt(i);
             // Every matching item is updated, not just the first.
             if (item.getUser().equals(user)) {
                 item.setStatus(status);
             }
         }
     }

    /**
     * Removes an invite from the invited list.
     * @param user The invited user
     */
    public void removeInvite(User user) {
        // Safe to call for a user that was never invited. In that case no view is removed.
        invitedUsers.remove(user);
        UserItemView toRemove = null;
        for (int i=1; i<callSection.getChildCount(); i++) {
            final UserItemView item = (UserItemView)callSection.getChildAt(i);
            if (item.getUser().equals(user)) {
                toRemove = item;
                break;
            }
        }
        if (toRemove != null) {
            callSection.removeView(toRemove);
        }
        // Makes the user's hidden recent item visible again, undoing addInvite.
        for (int i=0; i<recentsSection.getChildCount(); i++) {
            View view = recentsSection.getChildAt(i);
            if (view instanceof UserItemView && view.getVisibility() != VISIBLE) {
                if (user.equals(((UserItemView)view).getUser())) {
                    view.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Shows the logout dialog.
     */
    private void showLogoutDialog() {
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
        // Callers only reach this with a non-null user. The title falls back to the logout text
        // when there is no username.
        builder.setTitle(user.getUsername() != null ? user.getUsername() : context.getString(R.string.toktv_action_logout));
        builder.setMessage(context.getString(R.string.toktv_callbar_logout_confirm_message));
        builder.setPositiveButton(context.getString(R.string.toktv_action_logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onLogout();
                }
            }
        });
        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Toggles the expanded item state.
     * @param item The item that was clicked
     */
    private void toggleExpandedItem(final UserItemView item) {
        // Only one item is expanded at a time. Another open item is collapsed before this one
        // toggles.
        if (expandedItem != null && expandedItem != item && expandedItem.isShowingActions()) {
            expandedItem.hideActions();
            expandedItem = null;
        }
        if (item.isShowingActions()) {
            item.hideActions();
            expandedItem = null;
        }
        else if (item.getBadgeValue() > 0 || !Session.isLoggedIn() || item.getUser().isBot()) {
            // Don't show item actions if the item has a message badge or actions aren't available
            if (listener != null) {
                listener.onChatWithUser(item.getUser());
            }
        }
        else {
            item.showActions(new UserItemView.WidthListener() {
                @Override
                public void onWidthChanged(int measuredWidth) {
                    // Determine item position
                    float pos = item.getX();
                    // Summing getX up the parents gives the item's left edge in the coordinate
                    // space of the scroller's content.
                    ViewGroup current = (ViewGroup)item.getParent();
                    while (current != null && current != scroller) {
                        pos += current.getX();
                        current = (ViewGroup)current.getParent();
                    }
                    int left = Math.round(pos);
                    // Determine if item will be visible with action buttons
                    int scroll = scroller.getScrollX();
                    // Scroller width 400, item left 350, scroll 0 gives a visible width of 50. An
                    // expanded item 120 wide then leaves 70 hidden, so the view scrolls by 70.
                    int visibleWidth = scroller.getWidth() - (left - scroll);
                    int remainingWidth = item.getWidth() - visibleWidth;
                    // If not visible, then scroll
                    if (remainingWidth > 0) {
                        scroller.scrollBy(remainingWidth, 0);
                    }
                }
            });
            // Remembered so closeExpandedItem and later toggles can collapse it.
            expandedItem = item;
        }
    }

    /**
     * Updates the chat bubble badge based on the current unread message count.
     */
    private void updateBadge() {
        Context context = getContext();
        // The badge shows only unread messages not represented by a listed item. For example, a
        // total of 10 with items holding 3 and 2 shows 5. Hidden recent items are still
        // subtracted.
        int count = ChatManager2.getTotalUnread(context);
        for (int i=0; i<callSection.getChildCount(); i++) {
            // Every child of both sections must implement ListItem, or this cast fails.
            ListItem listItem = (ListItem)callSection.getChildAt(i);
            count -= getItemBadgeCount(listItem);
        }
        for (int i=0; i<recentsSection.getChildCount(); i++) {
            ListItem listItem = (ListItem)recentsSection.getChildAt(i);
            count -= getItemBadgeCount(listItem);
        }
        setBadgeCount(count);
    }

    /**
     * Gets the unread message count of a list item.
     * @param item The item
     * @return The count
     */
    private int getItemBadgeCount(ListItem item) {
        if (item instanceof UserItemView) {
            User user = ((UserItemView) item).getUser();
            if (user != null) {
                return ChatManager2.getUnreadForUser(getContext(), user);
            }
        }
        else if (item instanceof GroupChatItemView) {
            Chat chat = ((GroupChatItemView) item).getChat();
            if (chat != null) {
                return ChatManager2.getUnreadForGroup(getContext(), chat.getGroupId());
            }
        }
        // Items without a user or chat, such as the me item before registration, count as 0.
        return 0;
    }

    /**
     * Sets the unread message count to display on the chats button.
     * @param count The message count
     */
    private void setBadgeCount(int count) {
        // Zero or a negative remainder hides the badge. INVISIBLE keeps its space in the layout.
        boolean isVisible = count > 0;
        if (isVisible) {
            chatsBadge.setText(String.valueOf(count));
        }
        else {
            chatsBadge.setText("");
        }
        int visibility = chatsBadge.getVisibility();
        if (visibility == VISIBLE) {
            if (!isVisible) {
                chatsBadge.setVisibility(INVISIBLE);
            }
        }
        else if (isVisible) {
            chatsBadge.setVisibility(VISIBLE);
        }

    }

    /**
     * Marker interface for certain items in the list.
     */
    interface ListItem {
    }

    // Recent list listener
    private class RecentListObserver implements RecentListListener {

        @Override
        public void onListChanged(List<RecentItem> recents) {
            // Replaces the whole recents section with the loaded list.
            setRecents(recents);
        }

        @Override
        public void onItemAdded(RecentItem recent) {
            bringToFront(recent);
        }

        @Override
        public void onItemLoaded(RecentItem recent) {
            moveToEnd(recent);
        }

        @Override
        public void onItemRemoved(RecentItem recent) {
            removeRecent(recent);
        }

    }

    /**
     * Chat manager chat change listener.
     */
    private class ChatChangeListener implements ChatManager2.ChatObserver {
        @Override
        public void onChatChanged(Chat chat) {
            // Any chat change can alter unread counts, so the badge is recomputed.
            updateBadge();
        }
    }

    /**
     * The type of call.
     */
    public enum CallType {
        OWNED, INVITED
    }

    /**
     * The registration status.
     */
    public enum RegistrationStatus {
        REGISTERED, REGISTERING, NOT_REGISTERED
    }

    /**
     * An invite status.
     */
    public enum UserStatus {
        WAITING, CONNECTED
    }

    /**
     * Listener for list events.
     */
    public interface Listener {

        /**
         * Called when the user wants to log out.
         */
        void onLogout();

        /**
         * Called when the current user is clicked.
         */
        void onMeClicked();

        /**
         * Called when the cancel button is clicked for the given user.
         * @param user The user to cancel the invite for
         */
        void onCancelInvite(User user);

        /**
         * Called when the chats button is clicked.
         */
        void onChatsClicked();

        /**
         * Called when a user is clicked.
         * @param user The user
         */
        void onChatWithUser(User user);

        /**
         * Called when the call action of a recent user is clicked.
         * @param user The user
         */
        void onCallUser(User user);

        /**
         * Called when the friends button is clicked.
         */
        void onFriendsClicked();

        /**
         * Called when a chat is clicked.
         * @param chatId The chat ID
         */
        void onChatClicked(int chatId);

    }

}
