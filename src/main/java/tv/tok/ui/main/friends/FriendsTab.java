package tv.tok.ui.main.friends;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.Session;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.util.KeyboardUtils;
import tv.tok.xmpp.TokTvClient;

/**
 * Tab wrapper around FriendsFragment. It manages the action items and the search header, and
 * prompts once for the contacts permission.
 */
public class FriendsTab extends MainActivity.Tab implements Session.SessionListener {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The child fragment
    private FriendsFragment friendsFragment;
    // State vars
    private User currentUser;
    private boolean selected = false;
    private boolean searchActive = false;
    // Search-tied vars
    private EditText searchField;

    @SuppressLint("ValidFragment")
    public FriendsTab(MainActivity activity, MainActivity.Navigator navigator, FloatingActionButton floatingButton) {
        super(activity, navigator);
        // The fragment is created once per tab and receives the navigator and floating button
        // before it is attached.
        friendsFragment = new FriendsFragment();
        friendsFragment.setActionBarController(navigator);
        friendsFragment.setFloatingButton(floatingButton);
    }

    @Override
    public int getTitleRes() {
        return R.string.toktv_main_friends_tab_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.toktv_main_friends_tab_icon;
    }

    @Override
    public Fragment createFragment() {
        return friendsFragment;
    }

    @Override
    public void onSelected() {
        // Update main title and set <selected> flag
        host.showTitle(activity.getString(R.string.toktv_main_friends_tab_title));
        selected = true;
        // Signal tab change to friend fragment
        friendsFragment.onTabSelected();
        // Refresh tab content
        refreshTab();
    }

    @Override
    public void onDeselected() {
        // Unset <selected> flag
        selected = false;
        // If search is active, disable it to free memory
        if (searchActive) {
            hideSearch();
        }
        // Notify friend fragment about tab change
        friendsFragment.onTabDeselected();
    }

    public boolean isEnabled() {
        return true;
    }

    public void startListening() {
        // Registration and removal are driven from outside; while not registered, currentUser
        // keeps its last value.
        Session.addListener(this, true);
    }

    public void stopListening() {
        Session.removeListener(this);
    }

    @Override
    public void onUserChanged(User user) {
        // User has logged in
        this.currentUser = user;
        // Refresh the tab (if selected)
        refreshTab();
    }

    @Override
    public void onLoggedOut() {
        // User has logged out
        this.currentUser = null;
        if (searchActive) {
            // If search is active, disable it to free memory
            hideSearch();
        }
        // Refresh the tab (if selected)
        refreshTab();
    }

    private void refreshTab() {
        // Does nothing while unselected; onSelected calls this again when the tab becomes visible.
        if (this.selected) {
            // Rebuild action items
            setupActionItems();
            // Check-and-if-necessary request READ_CONTACTS permission
            if (currentUser != null && !PermissionHelper.hasPermission(activity, "android.permission.READ_CONTACTS")) {
                SharedPreferences prefs = TokTvConfig.getPrefs(activity);
                // Asks at most once: the flag is written before the request, so a denial or an
                // interrupted prompt never triggers another prompt.
                if (!prefs.getBoolean("permissionRequestedOnce.READ_CONTACTS", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("permissionRequestedOnce.READ_CONTACTS", true);
                    editor.apply();
                    PermissionHelper.requestContacts(activity, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            TokTvClient.getInstance().logFriends();
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
                }
            }
        }
    }

    private void setupActionItems() {
        List<BaseActivity.ActionItem> actionItems = new ArrayList<>();
        // When logged out the list is empty, which also removes the search action left from a
        // previous login.
        if (currentUser != null) {
            // Search action
            actionItems.add(new BaseActivity.ActionItem(
                    R.drawable.toktv_action_search,
                    R.string.toktv_action_search,
                    true,
                    new BaseActivity.BackHandler() {
                        @Override
                        public void onBack() {
                            showSearch();
                        }
                    }));
        }
        host.setItems(actionItems);
    }

    @SuppressLint("InflateParams")
    private void showSearch() {
        // Set search state flag
        searchActive = true;
        // Set actionbar header to the search bar
        View view = LayoutInflater.from(activity).inflate(R.layout.toktv_view_actionbar_search, null);
        // Filter the friend list as the query changes
        searchField = (EditText) view.findViewById(R.id.toktv_action_search_et);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is trimmed. An empty field gives "", which is not null, so the
                // empty-state layout stays off during a search.
                search(s.toString().trim());
            }
        });
        host.setHeaderView(view);
        // Set back action to hide search bar
        host.setFinishCallback(new BaseActivity.BackHandler() {
            @Override
            public void onBack() {
                hideSearch();
            }
        });

        // Set action items to allow query clearing
        List<BaseActivity.ActionItem> actionItems = new ArrayList<>();
        // Clear action
        actionItems.add(new BaseActivity.ActionItem(
                R.drawable.toktv_action_clear,
                R.string.toktv_action_clear,
                true,
                new BaseActivity.BackHandler() {
                    @Override
                    public void onBack() {
                        // Triggers afterTextChanged, which runs search("") rather than closing the
                        // search.
                        searchField.setText("");
                    }
                }));
        host.setItems(actionItems);

        // Posted, so focus and the keyboard are requested after the new header view has been
        // attached.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                searchField.requestFocus();
                KeyboardUtils.showKeyboard(searchField);
            }
        });
    }

    private void hideSearch() {
        // Set search state flag
        searchActive = false;
        // Hide keyboard if visible
        if (searchField != null) {
            KeyboardUtils.hideKeyboard(searchField);
            // Clear reference to search field to free resources
            searchField = null;
        }
        // Clear custom header
        host.setFinishCallback(null);
        host.setHeaderView(null);
        // Set regular action items
        setupActionItems();
        // Clear search query
        search(null);
    }

    private void search(String query) {
        friendsFragment.setSearchQuery(query);
    }
}
