/*
 * Shows the signed-in user's chats, or an anonymous variant, inside one FrameLayout container that
 * is refilled with one of three layouts. A cursor loader feeds the ChatsAdapter, and session
 * callbacks set the current user. Both paths record state (empty, user) and then call updateLayout
 * once the view exists. The host reports whether this page is on screen through onShow and onHide.
 * That flag, the resumed state and a non-null user decide whether the shared floating action
 * button is turned into a compose button. setMainController and setFab must be called before the
 * page is shown or resumed, because the button code uses both directly.
 */
package tv.tok.ui.main.chats;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.session.Session;
import tv.tok.util.ActivityLauncher;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.chatmanagement.NewChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;

public class ChatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        Session.SessionListener, ChatsAdapter.ChatSelectionListener {

    /**
     * Records which layout is currently inflated in the container. A null value matches no
     * constant, so the next updateLayout always inflates.
     */
    private enum UIStatus {
        REGISTERED, REGISTERED_EMPTY, ANONYMOUS
    }

    private ViewGroup container;
    private UIStatus uiStatus;
    private boolean viewCreated;
    private ChatsAdapter adapter;
    private User user;
    private FloatingActionButton fab;
    private MainActivity.Navigator fabController;
    /**
     * True when the last cursor was null or had no rows. It can be set before the view exists, so
     * that the first updateLayout picks the right layout.
     */
    private boolean empty;
    /**
     * Set only by onShow and onHide. The fab is touched only while this flag is set and the
     * fragment is resumed.
     */
    private boolean visible;

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        applyCursor(cursorLoader, cursor);
    }

    public void setMainController(MainActivity.Navigator fabController) {
        this.fabController = fabController;
    }

    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ChatsAdapter(getActivity());
        adapter.setChatSelectionListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing in onStop limits session callbacks to the started period,
        // matching the adapter's start and stop.
        Session.addListener(this, true);
        adapter.start();
        // Loader id 0 reuses an existing loader after a restart, so onLoadFinished can be
        // delivered again with the cached cursor.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.removeListener(this);
        adapter.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The compose button is restored on resume only for a visible page with a signed-in user;
        // anonymous users get no fab from here.
        if (visible && user != null) {
            setupComposeButton();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        viewCreated = true;
        // The new container is empty, so the status is cleared; otherwise updateLayout could match
        // the old status and never inflate into the fresh container.
        uiStatus = null;
        this.container = new FrameLayout(getContext());
        return this.container;
    }

    /**
     * Chooses a layout from user and empty, and inflates only when that choice differs from
     * uiStatus. The anonymous layout keeps its list and just hides it when empty, while the
     * registered empty layout has no list. Example: a registered user's cursor drops from 3 rows
     * to 0, so uiStatus goes from REGISTERED to REGISTERED_EMPTY and the container is cleared and
     * refilled.
     */
    private void updateLayout() {
        if (user == null) {
            if (!UIStatus.ANONYMOUS.equals(uiStatus)) {
                uiStatus = UIStatus.ANONYMOUS;
                container.removeAllViews();
                LayoutInflater.from(getContext()).inflate(
                        R.layout.toktv_activity_main_fragment_chats_anonymous, container,
                        true);
                RecyclerView list = (RecyclerView) container
                        .findViewById(R.id.toktv_list);
                list.setAdapter(adapter);
                list.setVisibility(empty ? View.GONE : View.VISIBLE);
            } else {
                // The anonymous layout is already in place, so only the list's visibility follows
                // the new empty flag.
                RecyclerView list = (RecyclerView) container
                        .findViewById(R.id.toktv_list);
                list.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        } else {
            if (empty) {
                if (!UIStatus.REGISTERED_EMPTY.equals(uiStatus)) {
                    uiStatus = UIStatus.REGISTERED_EMPTY;
                    container.removeAllViews();
                    LayoutInflater.from(getContext()).inflate(
                            R.layout.toktv_activity_main_fragment_chats_empty, container,
                            true);
                }
            } else {
                if (!UIStatus.REGISTERED.equals(uiStatus)) {
                    uiStatus = UIStatus.REGISTERED;
                    container.removeAllViews();
                    LayoutInflater.from(getContext()).inflate(
                            R.layout.toktv_activity_main_fragment_chats, container, true);
                    RecyclerView list = (RecyclerView) container
                            .findViewById(R.id.toktv_list);
                    list.setAdapter(adapter);
                    // Adds space below the last adapter position only. For example, with 5 items,
                    // position 4 gets the toktv_list_space_after_last dimension rounded to whole
                    // pixels.
                    list.addItemDecoration(new RecyclerView.ItemDecoration() {
                        @Override
                        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                RecyclerView.State state) {
                            int itemPosition = parent.getChildAdapterPosition(view);
                            int itemCount = parent.getAdapter().getItemCount();
                            if (itemPosition == itemCount - 1) {
                                float spaceAfterLast = getResources().getDimension(
                                        R.dimen.toktv_list_space_after_last);
                                outRect.bottom = Math.round(spaceAfterLast);
                            }
                        }
                    });
                    list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            int yOffset = recyclerView.computeVerticalScrollOffset();
                            if (isResumed() && visible && user != null) {
                                // Shows the fab when the list is at the very top or scrolling up
                                // (negative dy), and hides it on any downward scroll away from the
                                // top.
                                if (yOffset == 0 || dy < 0) {
                                    fabController.postShowingFab(null);
                                } else {
                                    fabController.postHidingFab(null);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return ChatManager2.createChatsLoader(this.getContext());
    }

    public void applyCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
        adapter.setCursor(cursor);
        // A null cursor is treated the same as an empty one.
        empty = cursor == null || cursor.getCount() == 0;
        // Before onCreateView only the state is kept; the layout is built by a later cursor or
        // user callback.
        if (viewCreated) {
            updateLayout();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Only the adapter's cursor is cleared; the empty flag and the current layout stay as they
        // were.
        adapter.setCursor(null);
    }

    @Override
    public void onChatSelected(Chat chat) {
        Activity activity = getActivity();
        if (activity != null) {
            User user = chat.getUser();
            // A private chat with a user who lacks the CHAT capability shows a toast instead of
            // opening. Other chat types, or a chat with a null user, open directly.
            if (Chat.Type.PRIVATE.equals(chat.getType())
                    && user != null && !user.hasCapability(User.Capability.CHAT)) {
                Toast.makeText(activity,
                        activity.getString(R.string.toktv_chat_unsupported,
                                user.getDisplayName()), Toast.LENGTH_LONG).show();
            } else {
                ChatActivity.open(activity, chat.getId());
            }
        }
    }

    public void onShow() {
        visible = true;
        if (isResumed() && user != null) {
            setupComposeButton();
        }
        // The screen is tracked on every call, whether or not the fragment is resumed.
        Analytics.trackScreen(TokTvConfig.appContext, "Chats");
    }

    public void onHide() {
        visible = false;
        if (isResumed()) {
            // The fab is hidden whether or not a user is signed in.
            fabController.postHidingFab(null);
        }
    }

    @Override
    public void onUserChanged(User user) {
        // This is a reference comparison, so delivering the same User object again skips the
        // layout and button work.
        if (this.user != user) {
            this.user = user;
            if (viewCreated) {
                updateLayout();
            }
            if (visible && isResumed()) {
                setupComposeButton();
            }
        }
    }

    @Override
    public void onLoggedOut() {
        // Clearing the user makes updateLayout switch to the anonymous layout.
        this.user = null;
        if (viewCreated) {
            updateLayout();
        }
        if (visible && isResumed()) {
            fabController.postHidingFab(null);
        }
    }

    private void setupComposeButton() {
        // Handed to the controller's postShowingFab, which decides when it runs. It sets the fab's
        // icon, click action and position for composing.
        Runnable postAnimRunnable = new Runnable() {
            @Override
            public void run() {
                fab.setImageResource(R.drawable.toktv_action_compose);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentActivity activity = getActivity();
                        // The user is checked at click time because the listener stays on the fab
                        // after a logout.
                        if (activity != null && user != null) {
                            ActivityLauncher.launch(activity, new Intent(activity,
                                    NewChatActivity.class));
                        }
                    }
                });

                int gravity = Gravity.END | Gravity.BOTTOM;
                CoordinatorLayout.LayoutParams fabParamsOld = (CoordinatorLayout.LayoutParams) fab
                        .getLayoutParams();
                // An anchor id of -1 (View.NO_ID) detaches the fab from any anchor view, so the
                // gravity places it at the bottom end of the CoordinatorLayout.
                fabParamsOld.setAnchorId(-1);
                fabParamsOld.gravity = gravity;
                fabParamsOld.anchorGravity = gravity;
                fab.setLayoutParams(fabParamsOld);
            }
        };
        fabController.postShowingFab(postAnimRunnable);
    }
}
