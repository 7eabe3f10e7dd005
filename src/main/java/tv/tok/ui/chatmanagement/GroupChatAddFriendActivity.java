/*
 * Lets the user pick one friend for a group chat and hands that choice back to the activity that
 * started it. A loader fills the list with users matching the FRIENDS_BOTH selection, sorted by
 * display name ascending. The search action swaps the action bar title for a text field, and each
 * trimmed edit of that field becomes the loader query. Tapping a user who has the CHAT capability
 * returns their jid under the "userId" extra with RESULT_OK and finishes. Tapping any other user
 * only shows a toast.
 */
package tv.tok.ui.chatmanagement;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.BaseActivity.ActionItem;
import tv.tok.BaseActivity.BackHandler;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.user.UserManager.RosterListener2;
import tv.tok.util.KeyboardUtils;

public class GroupChatAddFriendActivity extends ChatManagementActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		UserListAdapter.OnUserClickListener {

	private EditText searchField;
	private UserListAdapter resultsAdapter;
	/**
	 * Filter read by onCreateLoader. It is null before any search and after closeSearch, and it is
	 * changed only through setQuery, which also restarts the loader.
	 */
	private String query;

	public GroupChatAddFriendActivity() {
		super(R.layout.toktv_activity_groupchat_addfriend);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup runs only when the activity is neither recreating nor finishing. The same
		// isRecreating guard in onStart and onStop keeps the loader and listener calls matched
		// with it.
		if (!isRecreating() && !isFinishing()) {
			setActionBarTitle(R.string.toktv_action_addfriendtogroupchat);
			setHomeAsUp(true);
			showDefaultMenu();

			// set up adapter
			resultsAdapter = new UserListAdapter();
			resultsAdapter.setListener(this);
			((RecyclerView) findViewById(R.id.toktv_list)).setAdapter(resultsAdapter);

			Analytics.trackScreen(this, "Group Chat Member Picker");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!isRecreating()) {
			getSupportLoaderManager().initLoader(0, null, this);
			// Registered here and removed in onStop, so roster changes reach the list only while
			// the activity is started.
			UserManager.addRosterListener(userChangeListener);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isRecreating()) {
			UserManager.removeRosterListener(userChangeListener);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Loader id 0 is the same id that setQuery restarts, so every query change rebuilds this
		// loader with the current query.
		return UserManager.createUserLoader(this, query,
				new UserManager.UserSelection[] { UserManager.UserSelection.FRIENDS_BOTH },
				new UserManager.UserSort[] { UserManager.UserSort.DISPLAY_NAME_ASC }, 0);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		resultsAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		resultsAdapter.swapCursor(null);
	}

	private RosterListener2 userChangeListener = new RosterListener2() {

		@Override
		public void onRosterChanged() {
			// Only rebinds the rows of the cursor already held; no new query is run.
			resultsAdapter.notifyDataSetChanged();
		}
	};

	private void showDefaultMenu() {
		// menu
		List<ActionItem> menuItems = new ArrayList<>();
		menuItems.add(new ActionItem(R.drawable.toktv_action_search, R.string.toktv_action_search, true,
				new BackHandler() {
					@Override
					public void onBack() {
						// Opening search replaces this menu with a single clear action, and
						// closeSearch restores it.
						openSearch();
					}
				}));
		setMenuItems(menuItems);
	}

	@SuppressLint("InflateParams")
	private void openSearch() {
		// action bar
		View customView = getLayoutInflater().inflate(R.layout.toktv_view_actionbar_search, null);
		searchField = (EditText) customView.findViewById(R.id.toktv_action_search_et);
		searchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// not used
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// not used
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit restarts the loader. Trimming means surrounding spaces never change
				// the query, so "  ann " searches for "ann".
				setQuery(s.toString().trim());
			}
		});
		setCustomTitleView(customView);
		// While the search field is shown, back closes the search instead of leaving the picker.
		setBackHandler(new BackHandler() {
			@Override
			public void onBack() {
				closeSearch();
			}
		});

		// menu
		List<ActionItem> menuItems = new ArrayList<>();
		menuItems.add(new ActionItem(R.drawable.toktv_action_clear, R.string.toktv_action_clear, true,
				new BackHandler() {
					@Override
					public void onBack() {
						// Emptying the field fires afterTextChanged, which stores "" as the query
						// and reloads the list.
						searchField.setText("");
					}
				}));
		setMenuItems(menuItems);

		// open keyboard
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				searchField.requestFocus();
				KeyboardUtils.showKeyboard(searchField);
			}
		});
	}

	private void closeSearch() {
		// The null check lets closeSearch run even when no search field exists.
		if (searchField != null) {
			KeyboardUtils.hideKeyboard(searchField);
			searchField = null;
		}
		setBackHandler(null);
		setCustomTitleView(null);

		showDefaultMenu();

		// Resetting the query to null reloads the list without a filter.
		setQuery(null);
	}

	private void setQuery(String query) {
		this.query = query;
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onUserClick(User user) {
		// Users without CHAT cannot be returned. The toast names the user and the picker stays
		// open for another choice.
		if (user.hasCapability(User.Capability.CHAT)) {
			Intent result = new Intent();
			// The "userId" key must match the extra read in
			// GroupChatOptionsActivity.onActivityResult.
			result.putExtra("userId", user.getJid());
			setResult(Activity.RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(this, getString(R.string.toktv_groupchat_unsupported, user.getDisplayName()),
					Toast.LENGTH_LONG).show();
		}
	}

}
