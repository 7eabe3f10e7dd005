/*
 * Member picker for a new group chat. One search field carries both the selection and a filter:
 * its text is each selected display name followed by ", ", then the current query. Typing is
 * parsed back into a selection by syncSelectionWithText. Adapter callbacks, intent loading and
 * roster changes rewrite the field through syncTextWithSelection, and suppressTextWatcher keeps
 * that rewrite from being parsed again. Mutual friends come from loader 0, filtered by query.
 * Confirm sends the chosen JIDs to the subject screen.
 */
package tv.tok.ui.chatmanagement;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;

public class NewGroupChatMembersActivity extends ChatManagementActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, NewGroupChatMemberAdapter.MemberSelectionListener {

    private String query;
    /**
     * Set right before syncTextWithSelection's setText, so the resulting afterTextChanged skips
     * syncing once and clears the flag.
     */
    private boolean suppressTextWatcher;
    private EditText searchField;
    private NewGroupChatMemberAdapter adapter;

    /**
     * Selection order matters: syncSelectionWithText matches the i-th name in the field against
     * the i-th entry here. canSelect caps the list at 15 entries.
     */
    private List<User> selectedUsers = new ArrayList<User>();

    private UserManager.RosterListener2 userListener = new UserManager.RosterListener2() {
        @Override
        public void onRosterChanged() {
            adapter.notifyDataSetChanged();

            // remove any selected users that are no longer a friend
            List<User> newSelectedUsers = new ArrayList<User>();
            // Users are collected first and removed afterwards, because removing from
            // selectedUsers while iterating it would throw ConcurrentModificationException.
            for (User user : selectedUsers) {
                // if user is in selectedUsers, but not a friend anymore
                if (user.getFriendStatus() != User.FriendStatus.BOTH) {
                    newSelectedUsers.add(user);
                }
            }
            for (User user : newSelectedUsers) {
                selectedUsers.remove(user);
                adapter.removeSelected(user);
            }

            // and update text field and menu as well
            syncTextWithSelection();
            updateMenu();
        }
    };

    public NewGroupChatMembersActivity() {
        super(R.layout.toktv_activity_newgroupchat_members);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isRecreating() && !isFinishing()) {
            setActionBarTitle(R.string.toktv_action_newgroupchat);
            setHomeAsUp(true);
            // Back undoes the switch made by NewChatActivity.openNewGroupChat by relaunching it
            // and finishing this screen.
            setBackHandler(new BackHandler() {
                @Override
                public void onBack() {
                    ActivityLauncher.launch(NewGroupChatMembersActivity.this, new Intent(NewGroupChatMembersActivity.this, NewChatActivity.class));
                    finish();
                }
            });

            // updateMenu touches only selectedUsers and the menu, so it can run before the adapter
            // exists.
            updateMenu();

            suppressTextWatcher = false;
            searchField = (EditText) findViewById(R.id.toktv_search);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    if (!suppressTextWatcher) {
                        syncSelectionWithText(s.toString().trim());
                    } else {
                        suppressTextWatcher = false;
                    }
                }
            });

            adapter = new NewGroupChatMemberAdapter();
            adapter.setListener(this);

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.toktv_list);
            recyclerView.setAdapter(adapter);

            // This must run after the adapter exists, because loading the members also marks them
            // in the adapter.
            loadMembersFromIntent(getIntent());

            // analytics: track screen
            Analytics.trackScreen(this, "Group Chat Member Picker");

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isRecreating()) {
            // A new intent replaces the whole selection rather than adding to it.
            loadMembersFromIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRecreating()) {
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

    private void updateMenu() {
        List<ActionItem> actionItems = new ArrayList<ActionItem>();
        // The confirm item exists only while at least one user is selected.
        if (selectedUsers.size() > 0) {
            actionItems.add(new ActionItem(R.drawable.toktv_action_confirm, R.string.toktv_confirm, true, new BackHandler() {
                @Override
                public void onBack() {
                    openSubjectScreen();
                }
            }));
        }
        setMenuItems(actionItems);
    }

    /**
     * Example with Ann and Bob selected. The text "Ann, Bob, ca" keeps both and sets query "ca".
     * Backspacing to "Ann, Bo" gives tokens "Ann" and "Bo". "Bo" fails to match Bob at index 1, so
     * Bob is deselected. No tokens lie past index 2, so query becomes "", and the field is
     * rewritten to "Ann, ".
     */
    private void syncSelectionWithText(String newSearchQuery) {
        // build list of contacts mentioned in search query
        List<String> selectedDisplayNames = new ArrayList<String>();
        // StringTokenizer never yields empty tokens for ",,", and the length check below drops
        // tokens that are only spaces.
        StringTokenizer tokenizer = new StringTokenizer(newSearchQuery, ",");
        while (tokenizer.hasMoreTokens()) {
            String str = tokenizer.nextToken().trim();
            if (str.length() > 0) {
                selectedDisplayNames.add(str);
            }
        }

        // remove users from selected users list that have been removed from search query
        List<User> unselectedUsers = new ArrayList<User>();
        for (int i = 0; i < selectedUsers.size(); i++) {
            User user = selectedUsers.get(i);
            // The comparison is by position and ignores case. Deleting an earlier name shifts the
            // later names, so "Bob" alone against Ann, Bob deselects both: Ann fails at index 0,
            // and index 1 is past the token count.
            if (i >= selectedDisplayNames.size() || !selectedDisplayNames.get(i).equalsIgnoreCase(user.getDisplayName())) {
                unselectedUsers.add(user);
            }
        }

        // rebuild query
        StringBuilder searchQueryBuffer = new StringBuilder();
        // Only tokens beyond the selected count become the filter, joined with spaces, so "Ann, x,
        // y" with only Ann selected queries "x y".
        for (int i = selectedUsers.size(); i < selectedDisplayNames.size(); i++) {
            if (i > 0) {
                searchQueryBuffer.append(" ");
            }
            searchQueryBuffer.append(selectedDisplayNames.get(i));
        }
        newSearchQuery = searchQueryBuffer.toString().trim();
        // The query is set before the deselection below, so syncTextWithSelection writes the new
        // filter after the remaining names.
        applyQuery(newSearchQuery);

        // deselect users that have been unselected from search query
        if (unselectedUsers.size() > 0) {
            for (User user : unselectedUsers) {
                selectedUsers.remove(user);
                adapter.removeSelected(user);
            }
            // The rewrite drops the partial name left in the field; its own setText is skipped by
            // the watcher through suppressTextWatcher.
            syncTextWithSelection();
        }

        updateMenu();
    }

    private void syncTextWithSelection() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectedUsers.size(); i++) {
            builder.append(selectedUsers.get(i).getDisplayName());
            builder.append(", ");
        }
        if (query != null) {
            builder.append(query);
        }
        // The flag must be set before setText, because the watcher is notified inside setText and
        // clears the flag there.
        suppressTextWatcher = true;
        searchField.setText(builder.toString());
        // The cursor goes to the end so typing continues after the names.
        searchField.setSelection(builder.length());
    }

    @Override
    public boolean canSelect(User user) {
        // It stays false for a full list, an already selected user, a user who is not a mutual
        // friend, or a user without CHAT capability; only the last case and the full list show a
        // toast.
        boolean result = false;

        // not more than fifteen users
        if (selectedUsers.size() == 15) {
            // The message is given 15 + 1 = 16 as its count.
            Toast.makeText(this, getString(R.string.toktv_groupchat_max_users_reached, 15 + 1), Toast.LENGTH_LONG).show();
            // result is false
        } else {
            // not selected yet
            if (!selectedUsers.contains(user)) {
                // must be a friend
                if (user.getFriendStatus() == User.FriendStatus.BOTH) {
                    // must support chat
                    if (!user.hasCapability(User.Capability.CHAT)) {
                        Toast.makeText(this, getString(R.string.toktv_groupchat_unsupported, user.getDisplayName()), Toast.LENGTH_LONG).show();
                    } else {
                        // The filter is cleared before syncTextWithSelection, so the old query is
                        // not appended after the new name.
                        if (query != null) {
                            applyQuery(null);
                        }
                        selectedUsers.add(user);
                        updateMenu();
                        syncTextWithSelection();
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean canDeselect(User user) {
        // find selected user entry
        User selectedUser = null;
        // Matching uses equals, and remove(user) likewise removes the first element equal to user.
        // The adapter is not updated here.
        for (User candidate : selectedUsers) {
            if (candidate.equals(user)) {
                selectedUser = user;
                break;
            }
        }
        // if found
        boolean result;
        if (selectedUser != null) {
            selectedUsers.remove(user);
            updateMenu();
            syncTextWithSelection();
            result = true;
        } else {
            // must not have been in the list
            result = false;
        }
        return result;
    }

    private void loadMembersFromIntent(Intent intent) {
        if (intent != null) {
            // Adapter marks are cleared before the list is emptied, because the list is the only
            // record of which users were marked.
            for (User user : selectedUsers) {
                adapter.removeSelected(user);
            }
            selectedUsers.clear();
            String[] jidStrings = intent.getStringArrayExtra("members");
            if (jidStrings != null && jidStrings.length > 0) {
                for (String jidString : jidStrings) {
                    // load contact
                    User user;
                    try {
                        user = UserManager.getUserByJid(this, jidString);
                    } catch (InvalidJidException e) {
                        Log.e(TokTvConfig.chatLogTag, "invalid jid in intent user list", e);
                        // skip invalid entry
                        continue;
                    }
                    // Entries get the same checks as canSelect: a mutual friend with CHAT
                    // capability. Invalid JIDs are logged and skipped above.
                    if (user.getFriendStatus() == User.FriendStatus.BOTH && user.hasCapability(User.Capability.CHAT)) {
                        selectedUsers.add(user);
                        adapter.addSelected(user);
                    }
                }
            }
            updateMenu();
            syncTextWithSelection();
        }
    }

    private void applyQuery(String newQuery) {
        query = newQuery;
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void openSubjectScreen() {
        List<String> members = new ArrayList<String>();
        for (User user : selectedUsers) {
            members.add(user.getJid());
        }
        Intent intent = new Intent(this, NewGroupChatSubjectActivity.class);
        // JIDs go out in selection order under "members", the extra that
        // NewGroupChatSubjectActivity reads.
        intent.putExtra("members", members.toArray(new String[members.size()]));
        ActivityLauncher.launch(this, intent);
        // The subject screen replaces this one; its Back handler relaunches this picker with the
        // same members.
        finish();
    }

}
