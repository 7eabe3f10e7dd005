/*
 * Screen for starting a one-to-one chat. It lists mutual friends (FRIENDS_BOTH), sorted by display
 * name, through loader 0 and opens a private chat when a row is tapped. The action bar switches
 * between a default menu with a search action and a search mode whose custom title field sets
 * query. Each query change restarts the loader, and onCreateLoader reads it. A roster listener,
 * registered from onStart to onStop, refreshes the rows. An optional shortcut hands off to the
 * group chat member picker.
 */
package tv.tok.ui.chatmanagement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.KeyboardUtils;

public class NewChatActivity extends ChatManagementActivity implements LoaderManager.LoaderCallbacks<Cursor>, NewChatFriendAdapter.OnUserClickListener {

    private EditText searchField;
    private NewChatFriendAdapter adapter;
    /**
     * Current search filter: null while search is closed, and the trimmed field text (possibly
     * empty) while it is open. Change it only through applyQuery so the loader is restarted.
     */
    private String query;

    /**
     * This only asks the adapter to re-bind its rows; it does not restart the loader.
     */
    private UserManager.RosterListener2 userListener = new UserManager.RosterListener2() {
        @Override
        public void onRosterChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    public NewChatActivity() {
        super(R.layout.toktv_activity_newchat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isFinishing() covers the case where the base onCreate already called finish() for a
        // missing user, and the UI is not built then.
        if (!isRecreating() && !isFinishing()) {
            setActionBarTitle(R.string.toktv_action_newchat);
            setHomeAsUp(true);
            showDefaultMenu();

            // With group chats off, the group chat shortcut is hidden rather than wired.
            if (TokTvConfig.groupChatEnabled) {
                findViewById(R.id.toktv_action_newgroupchat).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNewGroupChat();
                    }
                });
            } else {
                findViewById(R.id.toktv_action_newgroupchat).setVisibility(View.GONE);
            }

            adapter = new NewChatFriendAdapter();
            adapter.setListener(this);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.toktv_list);
            recyclerView.setAdapter(adapter);

            // analytics: track screen
            Analytics.trackScreen(this, "New Chat");

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRecreating()) {
            // initLoader reuses an existing loader 0, so a repeated onStart keeps the current
            // results; query changes use restartLoader instead.
            getSupportLoaderManager().initLoader(0, null, this);
            UserManager.addRosterListener(userListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isRecreating()) {
            UserManager.removeRosterListener(userListener);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return UserManager.createUserLoader(this, query, new UserManager.UserSelection[] { UserManager.UserSelection.FRIENDS_BOTH }, new UserManager.UserSort[] { UserManager.UserSort.DISPLAY_NAME_ASC }, 0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadCursor(loader, data);
    }

    public void loadCursor(Loader<Cursor> loader, Cursor data) {
        adapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.setCursor(null);
    }

    /**
     * Shows the single search action. Tapping it switches the action bar into search mode via
     * openSearch.
     */
    private void showDefaultMenu() {
        List<ActionItem> menuItems = new ArrayList<ActionItem>();
        // The BackHandler passed to ActionItem acts as the item's tap callback here.
        menuItems.add(new ActionItem(R.drawable.toktv_action_search, R.string.toktv_action_search, true, new BackHandler() {
            @Override
            public void onBack() {
                openSearch();
            }
        }));
        setMenuItems(menuItems);
    }

    @SuppressLint("InflateParams")
    private void openSearch() {
        // Inflated without a parent, hence the lint suppression, because the view is handed to
        // setCustomTitleView rather than attached here.
        View customTitleView = getLayoutInflater().inflate(R.layout.toktv_view_actionbar_search, null);
        searchField = (EditText) customTitleView.findViewById(R.id.toktv_action_search_et);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // This runs on every edit; trimming makes "  ab " and "ab" give the same query.
                applyQuery(s.toString().trim());
            }
        });
        setCustomTitleView(customTitleView);
        // While search is open, Back closes search and restores the default menu instead of
        // leaving the screen.
        setBackHandler(new BackHandler() {
            @Override
            public void onBack() {
                // clear search query
                clearSearch();
            }
        });

        List<ActionItem> menuItems = new ArrayList<ActionItem>();
        // The clear item only empties the text, which triggers afterTextChanged and
        // applyQuery(""). Search stays open.
        menuItems.add(new ActionItem(R.drawable.toktv_action_clear, R.string.toktv_action_clear, true, new BackHandler() {
            @Override
            public void onBack() {
                // clear query text from edit text
                searchField.setText("");
            }
        }));
        setMenuItems(menuItems);

        // Deferred to a later main-thread pass, after setCustomTitleView has installed the new
        // field.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // show keyboard
                searchField.requestFocus();
                KeyboardUtils.showKeyboard(searchField);
            }
        });
    }

    private void clearSearch() {
        if (searchField != null) {
            KeyboardUtils.hideKeyboard(searchField);
            // Nulling the field marks search as closed, so a second clearSearch skips the keyboard
            // call.
            searchField = null;
        }

        setBackHandler(null);
        setCustomTitleView(null);
        showDefaultMenu();
        // Resets query to null and reloads the list.
        applyQuery(null);
    }

    private void applyQuery(String newQuery) {
        query = newQuery;
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    public void openNewGroupChat() {
        ActivityLauncher.launch(this, new Intent(this, NewGroupChatMembersActivity.class));
        // Finishing makes the picker replace this screen; the picker's Back handler relaunches
        // NewChatActivity.
        finish();
    }

    @Override
    public void onUserClick(User user) {
        // Analytics are sent only when openPrivateChat returns true. This screen is not finished
        // in either case.
        if (ChatActivity.openPrivateChat(this, user)) {
            // analytics: when starting a new 1-1 chat
            Analytics.track(this,"Social","Chat","Start 1-to-1",1L);
        }
    }

}
