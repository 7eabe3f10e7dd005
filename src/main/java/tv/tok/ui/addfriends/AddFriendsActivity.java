/*
 * Shows remote user-search matches and a filtered list of local device contacts together in one
 * adapter, and lets the user send friend requests or invite a contact by email or SMS. Text typed
 * into the action-bar search field goes through filterContacts, which splits it into terms,
 * narrows or drops earlier remote matches, starts a remote search for queries of three or more
 * characters and restarts the contacts loader, whose onCreateLoader turns each term into a LIKE
 * clause. The fields searchQuery, searchTerms, matchedContacts and contactCursor are shared state,
 * and every change to them is pushed to the adapter through setData with all three values. Remote
 * results are dropped unless their query equals the current searchQuery, and local contacts are
 * only queried once READ_CONTACTS is granted.
 */
package tv.tok.ui.addfriends;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.tok.Analytics;
import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.permission.PermissionHelper;
import tv.tok.search.ContactSearcher;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.hashsearch.SearchResult;

/**
 * Search for friends by name and invite local contacts by email or SMS.
 */
public class AddFriendsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, AddFriendsAdapter.ActionListener {

    /**
     * Lower-cased, de-duplicated words of the current query; onCreateLoader reads it to build its
     * selection, so it must be updated before the loader is restarted.
     */
    private final List<String> searchTerms = new ArrayList<>();
    /**
     * Single adapter that receives the remote matches, the contacts cursor and the query on each
     * setData call.
     */
    private AddFriendsAdapter adapter;

    // user panel fields
    private ContactSearcher contactSearcher;
    /**
     * Remote matches for the current query, kept as null rather than an empty array when nothing
     * matched, except after a friend request, where the filtered copy can be empty.
     */
    private ContactSearcher.ContactMatch[] matchedContacts;
    /**
     * Lower-cased current query, or null when no search is active; incoming remote results are
     * compared against it to discard stale ones.
     */
    private String searchQuery;

    // local contacts fields
    private EditText searchEditText;
    /**
     * Cursor most recently delivered by the contacts loader; set back to null on loader reset so
     * the adapter is not handed an invalidated cursor.
     */
    private Cursor contactCursor;

    public AddFriendsActivity() {
        super(R.layout.toktv_activity_addfriends);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRecreating() reports true, all of the setup below is skipped.
        if (isRecreating()) return;

        setActionBarTitle(R.string.toktv_addfriends_title);
        setHomeAsUp(true);

        // Installs the single search action that opens the search field.
        showDefaultActions();

        adapter = new AddFriendsAdapter();
        adapter.setListener(this);

        // set up recyclerview
        RecyclerView rv = (RecyclerView) findViewById(R.id.toktv_list);
        rv.setAdapter(adapter);

        // search panel
        contactSearcher = new ContactSearcher();
        // The search is always started with searchQuery itself, so an exact equals check tells
        // current results from those of an earlier query that arrived late.
        contactSearcher.setSearchListener(new ContactSearcher.SearchListener() {
            @Override
            public void onSearchResults(String query, ContactSearcher.ContactMatch[] contacts) {
                // check if results correspond to our current query (ignore a slower result)
                if (!query.equals(searchQuery)) return;

                // nullify (clear any previous) result if empty
                matchedContacts = (contacts == null || contacts.length <= 0) ? null : contacts;

                // update list
                adapter.setData(matchedContacts, contactCursor, searchQuery);
            }
        });

        // contacts panel
        if (PermissionHelper.hasPermission(this, "android.permission.READ_CONTACTS")) {
            // Loader id 0 is the only contacts loader; filterContacts restarts the same id, and
            // its cursor arrives in onLoadFinished.
            getLoaderManager().initLoader(0, null, this);
        } else {
            // show the list without local contacts
            adapter.setData(matchedContacts, contactCursor, searchQuery);
            // Until the permission is granted, the list is shown with remote matches only; on
            // grant the loader is restarted so the contacts load with the current search terms.
            PermissionHelper.requestContacts(this, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    getLoaderManager().restartLoader(0, null, AddFriendsActivity.this);
                    TokTvClient.getInstance().logFriends();
                }

                @Override
                public void onDenied() {
                    // nothing to do
                }
            });
        }

        Analytics.trackScreen(this, "Add Friends");
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Only the contact id, display name and thumbnail URI are queried; the first column is the
        // id that onAddContact later receives.
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };

        // filter for contacts with phone numbers, exclude user profile
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER
                + " = 1 AND is_user_profile = 0";

        // Each term adds its own LIKE clause joined by AND, so a contact must contain all terms:
        // "ann lee" gives two clauses with arguments "%ann%" and "%lee%". Terms are bound as
        // arguments rather than spliced into the SQL, but a % or _ typed by the user still acts as
        // a wildcard.
        int searchTermsCount = searchTerms.size();

        String[] selectionArgs = null;

        // With no search terms, selectionArgs stays null and every contact with a phone number is
        // returned.
        if (searchTermsCount > 0) {
            // create an array of selectionArgs for each search term
            selectionArgs = new String[searchTermsCount];

            for (int i = 0; i < searchTermsCount; i++) {
                selection += " AND " + ContactsContract.Contacts.DISPLAY_NAME
                        + " LIKE ?";
                selectionArgs[i] = "%" + searchTerms.get(i) + "%";
            }
        }

        // Results are sorted by display name, ascending.
        return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI,
                projection, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        onContactsLoaded(loader, data);
    }

    /**
     * Stores the new cursor and refreshes the list with it and the current remote matches.
     */
    public void onContactsLoaded(Loader<Cursor> loader, Cursor data) {
        contactCursor = data;

        adapter.setData(matchedContacts, contactCursor, searchQuery);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // The previous cursor is no longer valid after a reset, so the list is redrawn without
        // local contacts.
        contactCursor = null;

        // show the list without local contacts
        adapter.setData(matchedContacts, contactCursor, searchQuery);
    }

    // options menu
    private void showDefaultActions() {
        List<ActionItem> menuItemList = new ArrayList<>();
        // Tapping the search action calls openSearch, which swaps this action for a clear action.
        menuItemList.add(new ActionItem(R.drawable.toktv_action_search, R.string.toktv_action_search, true, new BackHandler() {
            @Override
            public void onBack() {
                openSearch();
            }
        }));
        setMenuItems(menuItemList);
    }

    @SuppressLint("InflateParams")
    private void openSearch() {
        // Inflated with no parent because the view becomes the action bar's custom title.
        View view = getLayoutInflater().inflate(R.layout.toktv_view_actionbar_search, null);
        searchEditText = (EditText) view.findViewById(R.id.toktv_action_search_et);

        // Each edit is trimmed and passed on; filterContacts ignores a change that differs only in
        // case or trailing spaces.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim();

                AddFriendsActivity.this.filterContacts(query);
            }
        });

        setCustomTitleView(view);
        // While search is open, closeSearch is registered as the back handler.
        setBackHandler(new BackHandler() {
            @Override
            public void onBack() {
                closeSearch();
            }
        });

        List<ActionItem> menuItemList = new ArrayList<>();
        menuItemList.add(new ActionItem(R.drawable.toktv_action_clear, R.string.toktv_action_clear, true, new BackHandler() {
            @Override
            public void onBack() {
                // Emptying the text fires the TextWatcher with an empty query, which resets the
                // filter and reloads all contacts.
                searchEditText.setText("");
            }
        }));
        setMenuItems(menuItemList);

        // show soft keyboard
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                searchEditText.requestFocus();
                KeyboardUtils.showKeyboard(searchEditText);
            }
        });
    }

    /**
     * Resets searchEditText so that the keyboard is hidden only once, then restores the default
     * title, back handling and actions.
     */
    private void closeSearch() {
        if (searchEditText != null) {
            // hide entire soft keyboard
            KeyboardUtils.hideKeyboard(searchEditText);

            searchEditText = null;
        }

        setBackHandler((BackHandler) null);
        setCustomTitleView(null);
        showDefaultActions();

        // clearing filter will nuke search result if exists
        filterContacts(null);
    }

    /**
     * Three outcomes: an empty or null query clears all filters; a query equal to the current one,
     * ignoring case, does nothing; any other query becomes the new search. For a new query,
     * earlier remote matches are reused where possible. After "anna", the query "ann" is a shorter
     * prefix, so the matches are kept. After "an", the query "ann" is longer, so the matches are
     * narrowed to names containing "ann". After "anna", the query "bob" is shorter but not a
     * prefix, so the matches are cleared.
     */
    private void filterContacts(String query) {
        if (query == null || query.length() == 0) {
            searchQuery = null;
            searchTerms.clear();

            // clear local results list if existing
            if (matchedContacts != null) {
                // clear selection and notify adapter
                matchedContacts = null;
                adapter.setData(matchedContacts, contactCursor, searchQuery);
            }

            // Restarting with searchTerms now empty reloads every contact.
            restartContactLoader();
        } else if (!query.equalsIgnoreCase(searchQuery)) {
            // store current query as previous query and new query as search query
            final String prevSearchQuery = searchQuery;
            // Lower-cased so that the later contains checks and the stale-result check in the
            // search listener all ignore case.
            searchQuery = query.toLowerCase();

            // we have a NEW query

            // parse search terms
            searchTerms.clear();
            // Splits on single whitespace characters, so consecutive inner spaces produce an empty
            // term, whose "%%" pattern matches every name.
            String[] terms = searchQuery.split("\\s");
            for (String t : terms) {
                t = t.toLowerCase();
                // Repeated words are kept once, so "ann ann" builds a single LIKE clause.
                if (!searchTerms.contains(t))
                    searchTerms.add(t);
            }

            // check to see if things we already have can be used to fulfill this new query

            if (matchedContacts != null && prevSearchQuery != null) {
                // new query is shorter than the previous one
                if (prevSearchQuery.length() > searchQuery.length()) {
                    // is the new query a prefix of the previous one
                    if (prevSearchQuery.startsWith(searchQuery)) ;//matchedUsers ok
                    else {
                        // no relation, clear entire set
                        matchedContacts = null;
                        // The adapter is told immediately so that unrelated old matches disappear
                        // before new results arrive.
                        adapter.setData(matchedContacts, contactCursor, searchQuery);
                    }
                } else {
                    // longer or equal length? we can filter our current results
                    List<ContactSearcher.ContactMatch> matchedUsersList = new ArrayList<>();

                    // The whole query, not each separate term, must appear in the display name;
                    // matches without a display name are dropped.
                    for (ContactSearcher.ContactMatch user : matchedContacts) {
                        String userLowerCase;

                        if (user.getDisplayName() != null) {   // include if display name matches
                            userLowerCase = user.getDisplayName().toLowerCase();
                            if (userLowerCase.contains(searchQuery))
                                matchedUsersList.add(user);
                        }
                    }

                    // An empty result is stored as null, so the rest of the class can test for "no
                    // matches" with a null check.
                    if (matchedUsersList.size() > 0) {
                        matchedContacts = matchedUsersList.toArray(new ContactSearcher.ContactMatch[matchedUsersList.size()]);
                    } else {
                        // if no results, nuke it
                        matchedContacts = null;
                    }

                    // set data so adapter is notified even if empty results
                    adapter.setData(matchedContacts, contactCursor, searchQuery);
                }
            }

            // search for matching users
            if (searchQuery.length() >= 3)
                contactSearcher.search(searchQuery);

            // Always restarted, so onCreateLoader rebuilds its selection from the new searchTerms.
            restartContactLoader();
        }
    }

    /**
     * Does nothing without READ_CONTACTS, so a loader is never created before permission is
     * granted.
     */
    private void restartContactLoader() {
        // querying local contacts requires READ_CONTACTS permission
        if (PermissionHelper.hasPermission(this, "android.permission.READ_CONTACTS")) {
            // restart contacts loader with filter set
            getLoaderManager().restartLoader(0, null, AddFriendsActivity.this);
        }
    }

    /**
     * Asks for confirmation, then looks the user up by the given username through searchByHash and
     * sends the friend request to the user found by the returned email. A missing or empty email
     * is routed to the same onError as a failed lookup, so both end with the general error toast.
     */
    @SuppressWarnings("Convert2Lambda")
    @Override
    public void onAddUser(final String username, final String displayName) {

        // confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
        builder.setTitle(getString(R.string.toktv_addfriends_friendshiprequest_dialog_title));
        String msg = getString(R.string.toktv_addfriends_friendshiprequest_dialog_message, displayName);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // display modal progress indicator
                showProgress();

                // look up the user
                TokTvClient.getInstance().searchByHash(username, new TokTvClient.Callback<SearchResult, Exception>() {
                    @Override
                    public void onSuccess(SearchResult searchResult) {

                        if (StringUtils.isEmpty(searchResult.getEmail())) {
                            onError(new Exception("empty/null username"));
                        } else {
                            // The friend is resolved through the email from the search result, not
                            // through the username the adapter passed in.
                            final User newFriendUser = UserManager.getUserByUsername(AddFriendsActivity.this, searchResult.getEmail());
                            UserManager.refreshUser(AddFriendsActivity.this, newFriendUser);

                            // send the friend request
                            TokTvClient.getInstance().sendFriendRequest(newFriendUser, new TokTvClient.Callback<Void, Exception>() {
                                @Override
                                public void onSuccess(Void unused) {

                                    // dismiss progress
                                    hideProgress();

                                    // show toast with confirmation
                                    Toast.makeText(AddFriendsActivity.this,
                                            R.string.toktv_addfriends_inviteuser_requestsent, Toast.LENGTH_LONG).show();

                                    // remove user from current list
                                    List<ContactSearcher.ContactMatch> filteredContacts = new ArrayList<>();
                                    // Drops the invited user from the remote matches by comparing
                                    // the username with each match id; the result can be an empty
                                    // array, unlike the null used elsewhere.
                                    if (matchedContacts != null) {
                                        for (ContactSearcher.ContactMatch match : matchedContacts) {
                                            if (!username.equals(match.getId())) {
                                                filteredContacts.add(match);
                                            }
                                        }
                                    }
                                    matchedContacts = filteredContacts.toArray(new ContactSearcher.ContactMatch[filteredContacts.size()]);
                                    adapter.setData(matchedContacts, contactCursor, searchQuery);
                                }

                                @Override
                                public void onError(Exception error) {
                                    // dismiss progress
                                    hideProgress();

                                    // show toast with error
                                    Toast.makeText(TokTvConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        // dismiss progress
                        hideProgress();

                        // show toast with error
                        Toast.makeText(TokTvConfig.appContext, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
        // Declining only closes the dialog; nothing is sent.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds one choice list with email addresses first and phone numbers after them, adding phone
     * numbers only on devices with telephony. The chosen index decides the channel: with two
     * emails and one phone number, indices 0 and 1 send an email invite and index 2 sends an SMS.
     * Without telephony, the list holds only emails, so the index never reaches the phone range.
     */
    @SuppressWarnings("Convert2Lambda")
    @Override
    public void onAddContact(final String contactId, String displayName) {
        // fetch email addresses & phone numbers (if device has an associated radio)
        final List<String> emailAddresses = getEmailAddresses(contactId);
        final List<String> phoneNumbers = getPhoneNumbers(contactId);
        final List<String> addresses = new ArrayList<>();

        addresses.addAll(emailAddresses);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            addresses.addAll(phoneNumbers);
        }

        // A contact with no usable address gets a toast and no dialog.
        if (addresses.size() == 0) {
            Toast.makeText(this, R.string.toktv_addfriends_invitecontact_noemail, Toast.LENGTH_LONG).show();
        } else {
            // selected "address" item
            final int[] selected = new int[1];

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
            builder.setTitle(getString(R.string.toktv_addfriends_invitecontact_dialog_title, displayName));
            builder.setSingleChoiceItems(addresses.toArray(new String[addresses.size()]), 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selected[0] = which;
                        }
                    });
            builder.setPositiveButton(R.string.toktv_addfriends_invitecontact_dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                    dialog.dismiss();

                    // The index is checked against the email count first, because emails occupy
                    // the front of the combined list.
                    if (selected[0] >= 0 && selected[0] < emailAddresses.size()) {
                        // send email invite (if address is selected)
                        onInviteEmail(addresses.get(selected[0]));
                    } else if (selected[0] >= emailAddresses.size()
                            && (selected[0] - emailAddresses.size()) < phoneNumbers.size()) {
                        // send SMS invite (if phone number is selected)
                        sendSms(addresses.get(selected[0]));
                    }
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
    }

    /**
     * Asks the server to send the invitation; if that fails, the invitation falls back to an email
     * composed in a mail app on the device.
     */
    @Override
    public void onInviteEmail(final String email) {
        // display modal progress indicator
        showProgress();

        TokTvClient.getInstance().inviteByEmail(email, new TokTvClient.Callback<Void, Exception>() {
            @Override
            public void onSuccess(Void aVoid) {
                // hide progress indicator
                hideProgress();
                // show email added toast
                Toast.makeText(AddFriendsActivity.this,
                        R.string.toktv_addfriends_emailadded, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Exception error) {
                // hide progress indicator
                hideProgress();
                // build mail subject
                String subject = getString(R.string.toktv_invite_mail_subject, getString(R.string.toktv_app_name));
                // build mail body
                String toktvName = getString(R.string.toktv_app_name);
                String toktvDownloadUrl = getString(R.string.toktv_app_download_url);
                String body = getString(R.string.toktv_invite_mail_body, toktvName, toktvDownloadUrl);
                // send message
                sendEmail(new String[]{email}, subject, body);
            }
        });
    }

    /**
     * Builds a mailto URI with each address in angle brackets and commas between them, e.g. two
     * recipients give "mailto:<first>,<second>"; a null array gives a bare "mailto:".
     */
    private void sendEmail(final String[] toAddresses, final String subject, final String body) {
        final StringBuilder mailtoUri = new StringBuilder();

        // schema prefix
        mailtoUri.append("mailto:");

        // to addresses (fields are comma separated)
        if (toAddresses != null) {
            for (int i = 0; i < toAddresses.length; i++) {
                if (i > 0) {
                    mailtoUri.append(',');
                }

                mailtoUri.append('<').append(toAddresses[i]).append('>');
            }
        }

        // create intent
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUri.toString()));
        if (subject != null)
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            i.putExtra(Intent.EXTRA_TEXT, body);

        // start in a new task
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // only fire implicit intent if we have an app to handle it
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        }
    }

    private void sendSms(final String toNumber) {
        // The number goes into an sms: URI, and the invitation text is passed in the sms_body
        // extra.
        Intent i = new Intent(Intent.ACTION_VIEW,
                Uri.fromParts("sms", toNumber, null));
        i.putExtra("sms_body", getString(R.string.toktv_invite_sms_text,
                getString(R.string.toktv_app_name), getString(R.string.toktv_app_download_url)));

        // only fire implicit intent if we have an app to handle it
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        }
    }

    /**
     * Reads the phone numbers of one contact, skips null values, formats each for display and
     * keeps one copy of each formatted result, so two stored forms of the same number usually show
     * once.
     */
    private List<String> getPhoneNumbers(String contactId) {
        List<String> results = new ArrayList<>();

        final String[] projection;

        // projections for both: keep consistent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};
        } else {
            projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
        }

        final String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        final String[] selectionArgs = {contactId};
        final Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String data = cursor.getString(1);

                    if (data != null) {
                        String computedValue = data.trim().toUpperCase();

                        // normalize the number
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // On Lollipop and later, numbers are formatted for the device locale's
                            // country.
                            computedValue = PhoneNumberUtils.formatNumber(computedValue, Locale.getDefault().getCountry());
                        } else {
                            //noinspection deprecation
                            computedValue = PhoneNumberUtils.formatNumber(computedValue);
                        }

                        // compare against other results (remove dupes)
                        if (!results.contains(computedValue)) {
                            results.add(computedValue);
                        }
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading fails.
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Reads the email addresses of one contact, trimmed and lower-cased so that the same address
     * stored with different case or spacing appears once; null values are skipped.
     */
    private List<String> getEmailAddresses(String contactId) {
        List<String> results = new ArrayList<>();

        final String[] projection = new String[]{ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS};
        final String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        final String[] selectionArgs = {contactId};
        final Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Index 1 is the address column of the projection above.
                    final String data = cursor.getString(1);
                    if (data != null) {
                        String value = data.trim().toLowerCase();

                        if (!results.contains(value)) {
                            results.add(value);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return results;
    }
}
