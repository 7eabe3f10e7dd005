/*
 * Last step of creating a group chat. It loads member JIDs from the "members" extra, keeps mutual
 * friends and lists them after the current user, and collects a subject of up to 75 characters.
 * Confirm is offered only with a non-empty trimmed subject and at least one member. Confirming
 * creates the group, then invites members one at a time through chained callbacks, counts the
 * successful invites, and opens the chat. Back returns to the picker with the current members, and
 * roster changes drop members who are no longer mutual friends.
 */
package tv.tok.ui.chatmanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.onboarding.ActionLogger;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.user.InvalidJidException;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.EditText;

public class NewGroupChatSubjectActivity extends ChatManagementActivity {

    private GroupSubjectMemberAdapter adapter;
    /**
     * Holds the chosen members, not the current user. It is created in the constructor so
     * updateMenu can read it before an intent is loaded.
     */
    private List<User> members;
    /**
     * The trimmed subject text, null until the field is first edited.
     */
    private String subject;

    private UserManager.RosterListener2 userListener = new UserManager.RosterListener2() {
        @Override
        public void onRosterChanged() {
            // if a jid gets removed as friend, we don't inform the user, but just remove them from the list
            keepMutualFriends();
        }
    };

    public NewGroupChatSubjectActivity() {
        super(R.layout.toktv_activity_newgroupchat_subject);
        members = new ArrayList<User>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isRecreating() && !isFinishing()) {
            setActionBarTitle(R.string.toktv_action_newgroupchat);
            setHomeAsUp(true);
            setBackHandler(new BackHandler() {
                @Override
                public void onBack() {
                    // Back carries the current members, so the picker reopens with the same
                    // selection.
                    List<String> memberStrings = new ArrayList<String>();
                    for (User user : members) {
                        memberStrings.add(user.getJid());
                    }
                    Intent intent = new Intent(NewGroupChatSubjectActivity.this, NewGroupChatMembersActivity.class);
                    intent.putExtra("members", memberStrings.toArray(new String[memberStrings.size()]));
                    ActivityLauncher.launch(NewGroupChatSubjectActivity.this, intent);
                    finish();
                }
            });

            // Safe before the adapter exists, because updateMenu reads only subject and members.
            updateMenu();

            adapter = new GroupSubjectMemberAdapter();

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.toktv_list);
            recyclerView.setAdapter(adapter);

            InputFilter[] filters = new InputFilter[1];
            // Limits the raw text to 75 characters; trimming happens later in the watcher.
            filters[0] = new InputFilter.LengthFilter(75);

            EditText subjectField = (EditText) findViewById(R.id.toktv_subject);
            subjectField.setFilters(filters);
            subjectField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String oldSubject = subject;
                    String newSubject = s.toString().trim();
                    subject = newSubject;

                    // refresh the menu when the subject becomes empty or non-empty
                    if (StringUtils.isEmpty(newSubject) != StringUtils.isEmpty(oldSubject)) {
                        updateMenu();
                    }
                }

            });

            loadMembersFromIntent(getIntent());

            // analytics: track screen
            Analytics.trackScreen(this, "Chat Details");

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!isRecreating()) {
            loadMembersFromIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRecreating()) {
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

    private void updateMenu() {
        List<ActionItem> actionItems = new ArrayList<ActionItem>();
        if (!StringUtils.isEmpty(subject) && members.size() > 0) {
            actionItems.add(new ActionItem(R.drawable.toktv_action_confirm, R.string.toktv_confirm, true, new BackHandler() {
                @Override
                public void onBack() {
                    createGroup();
                }
            }));

        }
        setMenuItems(actionItems);
    }

    private void loadMembersFromIntent(Intent intent) {
        if (intent != null) {
            members.clear();
            String[] jidStrings = intent.getStringArrayExtra("members");
            // A missing or empty extra leaves members empty, which keeps the confirm item hidden.
            if (jidStrings != null && jidStrings.length > 0) {
                for (String jidString : jidStrings) {
                    // load contact
                    User user;
                    try {
                        user = UserManager.getUserByJid(this, jidString);
                    } catch (InvalidJidException e) {
                        Log.e(TokTvConfig.chatLogTag,"invalid jid in intent user list",e);
                        // skip invalid entry
                        continue;
                    }
                    if (user.getFriendStatus() == User.FriendStatus.BOTH) {
                        members.add(user);
                    }
                }
            }

            updateMenu();

            List<User> users = new ArrayList<User>();
            // Read once into a local, since the session listener can set currentUser to null.
            User currentUser = this.currentUser;
            if (currentUser != null) {
                users.add(currentUser);
            }
            users.addAll(members);
            // The displayed list has the current user first, then the members; the current user is
            // never part of members.
            adapter.setUsers(users);
        }
    }

    private void keepMutualFriends() {
        // The list is rebuilt into a new one and then copied back, instead of removing items while
        // iterating.
        List<User> newMembers = new ArrayList<User>();
        for (User user : members) {
            if (user.getFriendStatus() == User.FriendStatus.BOTH) {
                newMembers.add(user);
            }
        }
        members.clear();
        members.addAll(newMembers);

        updateMenu();

        List<User> users = new ArrayList<User>();
        User currentUser = this.currentUser;
        if (currentUser != null) {
            users.add(currentUser);
        }
        users.addAll(members);
        adapter.setUsers(users);
    }

    private void createGroup() {
        User currentUser = this.currentUser;
        // Without a current user, confirm does nothing.
        if (currentUser != null) {
            showProgress();
            ChatManager2.createGroupChat(this, currentUser, subject, new ChatManager2.Callback<Chat>() {
                @Override
                public void onSuccess(final Chat chat) {
                    ActionLogger.logAction(NewGroupChatSubjectActivity.this, ActionLogger.Type.GROUP_CHAT_CREATED);

                    // analytics: when creating a group chat
                    Analytics.track(NewGroupChatSubjectActivity.this,"Social","Chat","Start Group",1L);

                    // Starts the invite chain at index 0 with no successes counted.
                    inviteMembers(chat, 0, 0);
                }
                @Override
                public void onError(Exception e) {
                    Log.e(TokTvConfig.chatLogTag, "unexpected error while creating group chat", e);
                    // analytics: when notifying the user that creating a group chat failed
                    Analytics.track(NewGroupChatSubjectActivity.this,"Social","Chat","Start Group",0L);
                    // The screen stays open after an error, so confirm can be tapped again.
                    hideProgress();
                    Toast.makeText(NewGroupChatSubjectActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * This is recursive through callbacks, so each invite starts only after the previous one
     * finishes. Example with members A, B and C, where B fails: (0,0), A succeeds, (1,1), B
     * errors, (2,1), C succeeds, (3,2), then openGroupChat(chat, 2).
     */
    private void inviteMembers(final Chat chat, final int index, final int validUsers) {
        if (index < members.size()) {
            final User user = members.get(index);
            ChatManager2.addGroupMember(NewGroupChatSubjectActivity.this, chat, user, new ChatManager2.Callback<Void>() {
                @Override
                public void onSuccess(Void nothing) {
                    inviteMembers(chat, index + 1, validUsers + 1);
                }
                @Override
                public void onError(Exception e) {
                    Log.e(TokTvConfig.chatLogTag, "unexpected error while inviting user " + user.getJid() + " to group chat " + chat.getGroupId(), e);
                    // A failed invite is logged and skipped; the chat still opens with the rest.
                    inviteMembers(chat, index + 1, validUsers);
                }
            });
        } else {
            openGroupChat(chat, validUsers);
        }
    }

    private void openGroupChat(Chat chat, int numValidUsers) {
        // Hides the progress that createGroup showed before the chain began.
        hideProgress();
        ChatActivity.open(this, chat.getId());
        finish();

        // analytics: when starting a new group chat
        Analytics.track(this,"Social","Chat","Group",(long)numValidUsers);
    }

}
