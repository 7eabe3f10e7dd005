/*
 * Shows the signed-in user's friend list and switches its whole content between a populated list,
 * an empty-state screen and a logged-out screen. Session callbacks track the current user. While
 * the fragment is started and someone is logged in, loader 0 supplies a cursor of the FRIENDS_BOTH
 * and FRIENDS_TO selections, sorted by friend status, online state and name, and
 * onFriendsCursorLoaded hands it to FriendsAdapter. Roster and conference events only make the
 * adapter rebind, which recomputes headers and action buttons. Row actions come back through
 * ContactActionListener to open a chat, start a call or confirm removal. While the tab is
 * selected, the shared floating button becomes an add-friend button.
 */
package tv.tok.ui.main.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.LoaderDialog;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.conference.ConferenceManager;
import tv.tok.session.Session;
import tv.tok.ui.addfriends.AddFriendsActivity;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.user.UserManager.UserSelection;
import tv.tok.user.UserManager.UserSort;
import tv.tok.util.ActivityLauncher;
import tv.tok.xmpp.TokTvClient;

public class FriendsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, FriendsAdapter.ContactActionListener {
    /**
     * Records which layout currently fills the container. updateView compares against it so it
     * does not inflate the same layout again.
     */
    private enum UIStatus {REGISTERED, REGISTERED_EMPTY, ANONYMOUS}

    /**
     * Must be set before the tab is used. It shows and hides the shared floating button.
     */
    private MainActivity.Navigator actionBarController;
    private FloatingActionButton floatingButton;
    /**
     * A FrameLayout created in onCreateView, whose single child updateView swaps.
     */
    private ViewGroup container;
    // State
    private boolean viewCreated;
    /**
     * These flags gate loader work. The loader exists only between onStart and onStop, and
     * loaderActive keeps initLoader and destroyLoader from running twice.
     */
    private boolean started;
    private boolean loaderActive;
    /**
     * Set by the owning tab through onTabSelected and onTabDeselected, because being resumed does
     * not by itself mean the tab is showing.
     */
    private boolean tabSelected;
    private UIStatus uiStatus;
    /**
     * Null while logged out. Every path that shows friend data or the floating button checks it.
     */
    private User currentUser;
    /**
     * Null means no filter. It also separates an empty friend list from an empty search result.
     */
    private String searchQuery;
    // List data source
    private FriendsAdapter adapter;
    // Cached state
    private boolean showEmptyState;
    /**
     * Listens for login/logout events
     */
    private Session.SessionListener userListener = new Session.SessionListener() {
        @Override
        public void onUserChanged(User user) {
            // The users are compared by reference, so the same User object reported again restarts
            // nothing.
            if (FriendsFragment.this.currentUser != user) {
                FriendsFragment.this.currentUser = user;
                // Update view if it's visible
                if (viewCreated) {
                    updateView();
                }
                // Load friend cursor
                if (started && !loaderActive) {
                    loaderActive = true;
                    // Id 0 is the only loader this fragment uses.
                    getLoaderManager().initLoader(0, null, FriendsFragment.this);
                }
                // Update FAB if the tab is selected
                if (isResumed() && tabSelected) {
                    showAddFriendButton();
                }
            }
        }

        @Override
        public void onLoggedOut() {
            FriendsFragment.this.currentUser = null;
            // Update view if it's visible
            if (viewCreated) {
                updateView();
            }
            // Destroy friend cursor
            if (started && loaderActive) {
                loaderActive = false;
                getLoaderManager().destroyLoader(0);
            }
            // Update FAB if the tab is selected
            if (tabSelected && isResumed()) {
                // User is not logged in, hide the floating action button
                actionBarController.postHidingFab(null);
            }
        }
    };
    /**
     * Updates the list when roster entries change
     */
    private UserManager.RosterListener2 userManagerListener = new UserManager.RosterListener2() {
        @Override
        public void onRosterChanged() {
            // Rebinding reruns onBindViewHolder on the current cursor, which recomputes headers
            // and action buttons.
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Updates the list when conference member statuses change
     */
    private ConferenceManager.ConferenceListener conferenceListener = new ConferenceManager.EmptyConferenceListener() {
        @Override
        public void onConferenceUpdated(boolean conferenceNow, User[] allEver) {
            // Conference state decides whether direct calls or add-to-call are offered, so every
            // conference event rebinds all rows.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onMediaReady() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserJoined(User user) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserLeft(User user) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserUpdated(User user) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserRemoved(User user) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The raw LoaderCallbacks type delivers an Object. The only loader here yields a Cursor.
        onFriendsCursorLoaded(loader, (Cursor) o);
    }

    public void setActionBarController(MainActivity.Navigator actionBarController) {
        this.actionBarController = actionBarController;
    }

    public void setFloatingButton(FloatingActionButton floatingButton) {
        this.floatingButton = floatingButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create adapter over the friend list
        adapter = new FriendsAdapter();
        // Created once in onCreate, so the adapter and its cursor outlive any recreation of the
        // view. The fragment itself handles row actions.
        adapter.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set first, so that any onUserChanged callback from here on sees the fragment as started
        // and can create the loader.
        started = true;
        // Register to get callbacks about user changes (e.g. login) and events
        Session.addListener(userListener, true);
        UserManager.addRosterListener(userManagerListener);
        ConferenceManager.addListener(conferenceListener, false);
        // Load cursor if already logged in
        if (currentUser != null) {
            // Covers a user already known before this start, because onUserChanged does nothing
            // for an unchanged user.
            loaderActive = true;
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The loader is destroyed on stop, so a stopped fragment holds no cursor, and onStart
        // builds it again.
        started = false;
        if (loaderActive) {
            loaderActive = false;
            getLoaderManager().destroyLoader(0);
        }
        // Stop listening on events
        ConferenceManager.removeListener(conferenceListener);
        UserManager.removeRosterListener(userManagerListener);
        Session.removeListener(userListener);
    }

    public void onTabSelected() {
        tabSelected = true;
        // Display the FAB if the user is logged in
        if (isResumed() && currentUser != null) {
            // Requires a resumed fragment before touching the floating button. onResume repeats
            // this check for a tab selected while paused.
            showAddFriendButton();
        }
        // Report as active screen
        Analytics.trackScreen(TokTvConfig.appContext, "Friends");
    }

    public void onTabDeselected() {
        tabSelected = false;
        if (isResumed()) {
            // User is no longer on the tab, hide the floating action button
            actionBarController.postHidingFab(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Display the FAB if the tab is selected and the user is logged in
        if (tabSelected && currentUser != null) {
            showAddFriendButton();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // uiStatus is reset so that the next updateView inflates into the fresh container, even if
        // the old view showed the same layout. Content appears once a user change or a loaded
        // cursor calls updateView.
        viewCreated = true;
        this.uiStatus = null;
        this.container = new FrameLayout(getContext());
        return this.container;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The sort order must match FriendsAdapter's grouping. Rows of equal friend status and
        // online state have to be adjacent for its section headers.
        return UserManager.createUserLoader(getContext(), searchQuery,
                // Filter to show friends only
                new UserSelection[]{UserSelection.FRIENDS_BOTH, UserSelection.FRIENDS_TO},
                // Sort by friend status, then online status, then alphabetically
                new UserSort[]{
                        UserSort.FRIEND_STATUS_ASC,
                        UserSort.FRIEND_ONLINE_DESC,
                        UserSort.DISPLAY_NAME_ASC
                }, 0);
    }

    public void onFriendsCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // Example: zero rows with searchQuery null shows the empty-state layout. Zero rows for the
        // query "ann" keeps the list layout with no rows.
        adapter.swapCursor(cursor);
        // Determine if empty state needs to be displayed
        showEmptyState = (cursor == null || cursor.getCount() == 0) && searchQuery == null;
        // Update view if it's already visible
        if (viewCreated) {
            updateView();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Runs when the loader is reset or destroyed. Dropping the cursor stops the adapter from
        // reading data the loader releases.
        adapter.swapCursor(null);
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        // Reload friend cursor
        if (started && currentUser != null) {
            // restartLoader discards the running load, so results for the old query are not
            // delivered.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onChatClicked(final User user) {
        // Open chat
        FragmentActivity fragmentActivity = getActivity();
        // A click can arrive after the fragment has detached, when getActivity returns null.
        if (fragmentActivity != null) {
            ChatActivity.openPrivateChat(fragmentActivity, user);
        }
    }

    @Override
    public void onCallClicked(final User user) {
        // Initiate call
        Intent intent = TokTvEngine.getInstance().getIntent();
        // If the engine supplies no intent, the click does nothing.
        if (intent != null) {
            intent.putExtra("toktv.action", "call");
            intent.putExtra("toktv.user", user.getJid());
            // CLEAR_TOP removes the activities above an existing instance of the target instead of
            // stacking another copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRemoveClicked(final User user) {
        // Prompt remove
        Context context = getContext();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_friend_remove_prompt_title);
        String sContactName = user.getDisplayName();
        // The message resource takes the contact's display name as its format argument.
        builder.setMessage(context.getString(R.string.toktv_friend_remove_prompt_message, sContactName));

        builder.setPositiveButton(R.string.toktv_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removeFriend returns at once. Its progress dialog stays up until the client's
                // callback fires.
                removeFriend(user);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    private void updateView() {
        // Each branch inflates only when uiStatus changes, so repeated calls for the same state
        // keep the existing views and their scroll position.
        if (currentUser != null) {
            // User is logged in
            if (showEmptyState) {
                // But the friend list is empty
                if (!UIStatus.REGISTERED_EMPTY.equals(uiStatus)) {
                    uiStatus = UIStatus.REGISTERED_EMPTY;
                    container.removeAllViews();
                    LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends_empty, container, true);
                }
            } else if (!UIStatus.REGISTERED.equals(uiStatus)) {
                // User has a friend list
                uiStatus = UIStatus.REGISTERED;
                container.removeAllViews();
                LayoutInflater.from(getContext()).inflate(R.layout.toktv_activity_main_fragment_friends, container, true);
                // Set up the RecyclerView
                RecyclerView listView = (RecyclerView) container.findViewById(R.id.toktv_list);
                // The same adapter is attached again whenever the populated layout is rebuilt.
                listView.setAdapter(adapter);
                // Add space after the last item for the FAB
                listView.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect,
                                               View view,
                                               RecyclerView parent,
                                               RecyclerView.State state) {
                        // Checked against the current item count, so only the last row gets the
                        // extra bottom space.
                        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                            outRect.bottom = Math.round(getResources().getDimension(R.dimen.toktv_list_space_after_last));
                        }
                    }
                });
                // Hide/show the FAB based on scroll history
                listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView listView, int dx, int dy) {
                        super.onScrolled(listView, dx, dy);
                        int verticalScroll = listView.computeVerticalScrollOffset();
                        if (isResumed() && tabSelected && currentUser != null) {
                            // Example: scrolling down by 20 pixels from offset 300 hides the
                            // button, while any upward scroll or reaching offset 0 shows it. It
                            // acts only while the tab is visible, the fragment is resumed and
                            // someone is logged in.
                            if (verticalScroll == 0 || dy < 0) {
                                // Recent scrolling was at the top of the list (verticalScroll == 0)
                                // or scrolled up (dy < 0)
                                actionBarController.postShowingFab(null);
                            } else {
                                // Recent scrolling was down
                                actionBarController.postHidingFab(null);
                            }
                        }
                    }
                });
            }
        } else {
            // User is not logged in
            if (!UIStatus.ANONYMOUS.equals(uiStatus)) {
                uiStatus = UIStatus.ANONYMOUS;
                container.removeAllViews();
                LayoutInflater.from(getContext())
                        .inflate(R.layout.toktv_activity_main_fragment_friends_anonymous, container, true);
            }
        }
    }

    /**
     * Shows the FAB on the tab and attaches an OnClickListener that starts the
     * AddFriend activity.
     */
    protected void showAddFriendButton() {
        // The runnable goes to the navigator, which decides when to run it. It points the shared
        // button at the add-friend screen.
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                // Update button icon
                floatingButton.setImageResource(R.drawable.toktv_action_addfriend);
                // Attach onClick
                floatingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            ActivityLauncher.launch(activity,
                                    new Intent(activity, AddFriendsActivity.class));
                        }
                    }
                });
                // Move the button to the bottom-end corner
                CoordinatorLayout.LayoutParams lp =
                        (CoordinatorLayout.LayoutParams) floatingButton.getLayoutParams();
                // The anchor is cleared so that gravity places the button in the parent's
                // bottom-end corner rather than against an anchor view.
                lp.setAnchorId(View.NO_ID);
                lp.gravity = Gravity.BOTTOM | Gravity.END;
                lp.anchorGravity = Gravity.BOTTOM | Gravity.END;
                floatingButton.setLayoutParams(lp);
            }
        };
        actionBarController.postShowingFab(callback);
    }

    /**
     * Remove a user from the contact list
     */
    private void removeFriend(final User user) {
        // A progress dialog stays up until the client reports back, and both outcomes dismiss it.
        final LoaderDialog dialog = new LoaderDialog(getContext());
        dialog.show();
        TokTvClient.getInstance().removeContact(user, new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void a) {
                dialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                // The application context still works if the fragment has detached by the time the
                // error arrives.
                Toast.makeText(TokTvConfig.appContext, R.string.toktv_toast_general_error,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
