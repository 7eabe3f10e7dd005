/*
 * Shows one chat conversation, private or group, and lets the user compose text, emoji, picture,
 * sound or push-to-talk messages. onCreate reads the chat id from the launching intent, loads the
 * Chat and wires every view and listener; onResume registers the user, chat, conference and
 * connection listeners, and onPause removes them again. Messages come from a cursor loader into
 * ChatAdapter, and each pull-to-refresh widens the window by 100 rows. The composer follows
 * EditorStatus: setEditorStatus picks one content view, one left button and one right button, and
 * transitionView fades the others out while pendingAnimations tracks running fades. The picture,
 * sound and recording flows rebind the cancel and send click listeners, resetEditor restores the
 * text send action, and refreshActions rebuilds the menu from friendship, conference and group
 * membership state.
 */
package tv.tok.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.Analytics;
import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.TokTvConfig;
import tv.tok.TokTvEngine;
import tv.tok.audio.SoundPlayer;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.GroupChatMember;
import tv.tok.chat.ThumbnailEncoder;
import tv.tok.conference.ConferenceManager;
import tv.tok.emojicon.EmojiGrid;
import tv.tok.emojicon.EmojiPopup;
import tv.tok.emojicon.emoji.Emojicon;
import tv.tok.onboarding.ActionLogger;
import tv.tok.permission.PermissionHelper;
import tv.tok.session.Session;
import tv.tok.ui.chatmanagement.GroupChatOptionsActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.ColorUtils;
import tv.tok.util.KeyboardUtils;
import tv.tok.util.StringUtils;
import tv.tok.view.ImageView;
import tv.tok.view.anim.BaseAnimation;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.view.anim.SlideDirection;
import tv.tok.view.anim.SlideInAnimation;
import tv.tok.view.anim.SlideOutAnimation;
import tv.tok.xmpp.TokTvClient;

/**
 * Serves as its own callback for the single loader with id 0, which onCreate starts and
 * loadMoreMessages restarts with a larger limit.
 */
public class ChatActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Each value maps to one content view plus a left and right button in setEditorStatus. EMPTY
     * and TEXT come from the text watcher, PICTURE and SOUND from attachments, PTT_RECORDING and
     * PTT_RECORDED from the push-to-talk flow.
     */
    private enum EditorStatus {
        EMPTY, TEXT, PICTURE, SOUND, PTT_RECORDING, PTT_RECORDED
    }

    /**
     * Fades started by transitionView that have not finished yet. Each one removes itself in its
     * finish listener, and cancelAnimations drains the rest before a new editor state is applied;
     * all access locks on the list itself.
     */
    private final List<BaseAnimation> pendingAnimations = new ArrayList<BaseAnimation>();

    /**
     * Taken from TokTvEngine at creation and may be null, in which case no call action is offered.
     * startCall, startGroupCall and the conference listener change its extras and flags before
     * launching it, so they all share one intent object.
     */
    private Intent callIntent;
    /**
     * Read from the "chatId" extra with a default of -1, so any negative value means the extra was
     * missing.
     */
    private int chatId;
    private Chat chat;
    /**
     * The other party of a private chat; it stays null for group chats and is replaced by the user
     * update listener.
     */
    private User chatUser;

    /**
     * Shown behind the attachment panel; while the panel is open a tap on it closes the panel.
     */
    private View dimmer;
    /**
     * Hosts the AttachmentPanel; its children are removed only when the slide-out animation of
     * closeAttachments finishes.
     */
    private FrameLayout attachmentArea;

    private View editorArea;
    private TextView disabledMessageView;
    private EditText messageEdit;
    private ChatPictureView pictureView;
    private ChatSoundView soundView;
    private ChatAudioRecorderView audioRecorderView;

    private ImageView cancelButton;

    private ImageView attachButton;
    private ImageView pttButton;
    private ImageView emojiButton;
    private ImageView sendButton;

    private ListView messageList;
    private SwipeRefreshLayout refreshLayout;

    private EmojiPopup emojiPopup;

    private CursorAdapter messageAdapter;
    /**
     * Maximum number of messages the loader fetches; it starts at 100 and grows by 100 per
     * pull-to-refresh.
     */
    private int loadLimit;
    /**
     * Separates the first load, which jumps to the newest message, from later loads, which keep
     * the reader's position.
     */
    private boolean initialLoadDone;

    /**
     * attachmentView is non-null only while this flag is true, so callers test the flag before
     * touching the panel.
     */
    private boolean attachmentsOpen;
    private AttachmentPanel attachmentView;

    private EditorStatus editorStatus;

    /**
     * False while a conference is running; a touch on the PTT button starts a recording only when
     * this is true.
     */
    private boolean pttEnabled;
    /**
     * Set and cleared by the recorder callbacks and used only to choose the PTT button look.
     */
    private boolean pttRecording;

    private UserManager.OnlineListener userListener;
    private UserManager.UserUpdateListener userStatusListener;

    private ChatManager2.ChatUpdateListener chatListener;
    private ConferenceManager.ConferenceListener conferenceListener;
    private TokTvClient.ConnectionStatusListener connectionListener;

    public ChatActivity() {
        super(R.layout.toktv_activity_chat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup is skipped when isRecreating reports true; onResume and onPause make the same
        // check, which keeps listener registration paired with this setup.
        if (!isRecreating()) {

            // PTT starts enabled; updatePttState corrects it on the first chat update in onResume
            // if a conference is running.
            pttEnabled = true;
            pttRecording = false;
            callIntent = TokTvEngine.getInstance().getIntent();

            // The default of -1 is what makes the negative check below catch a missing extra.
            chatId = getIntent().getIntExtra("chatId", -1);
            if (chatId < 0) {
                Log.e(TokTvConfig.chatLogTag, "ChatActivity launched without chatId parameter");
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Both failure paths show a general error toast and finish before any view is touched,
            // so the rest of onCreate can rely on chat being non-null.
            chat = ChatManager2.getChatById(this, chatId);
            if (chat == null) {
                Log.e(TokTvConfig.chatLogTag, "ChatActivity launched with invalid chatId parameter (" + chatId + ")");
                Toast.makeText(this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            setHomeAsUp(true);

            // The two user listeners exist only for private chats; for group chats they stay null,
            // and onResume and onPause register and remove them only for private chats.
            if (Chat.Type.PRIVATE.equals(chat.getType())) {

                chatUser = chat.getUser();

                userListener = new UserManager.OnlineListener() {
                    @Override
                    public void onOnlineChanged(User user, boolean isOnline) {
                        // Compares by identity, so it only reacts when the exact User instance
                        // held in chatUser is reported.
                        if (chatUser != null && user == chatUser) {
                            setActionBarSubtitle(getFriendStatusText(chatUser));
                        }
                    }
                };

                userStatusListener = new UserManager.UserUpdateListener() {
                    @Override
                    public void onUserUpdated(User user) {
                        // The updated object replaces chatUser, so later identity checks in the
                        // online listener compare against this instance.
                        chatUser = user;
                        setActionBarTitle(chatUser.getNickname());
                        setActionBarSubtitle(getFriendStatusText(chatUser));
                        refreshActions();
                    }
                };

            }

            // Reloads the chat by id on each update; a null result finishes the activity. Title,
            // subtitle and editor status are refreshed here only for group chats, while the menu
            // and PTT state are refreshed for both types. onResume also calls this directly to
            // bring the screen in sync.
            chatListener = new ChatManager2.ChatUpdateListener() {
                @Override
                public void onChatUpdated() {
                    // The reload gives a fresh Chat, which replaces the field so that later reads
                    // of type, subject and left state see current data.
                    Chat updated = ChatManager2.getChatById(ChatActivity.this, chatId);
                    if (updated == null) {
                        finish();
                    } else {
                        chat = updated;
                        if (Chat.Type.GROUP.equals(chat.getType())) {
                            setActionBarTitle(StringUtils.normalize(chat.getGroupSubject()));
                            setActionBarSubtitle((String) null);
                            refreshEditorStatus();
                        }
                        refreshActions();
                        updatePttState();
                    }
                }
            };

            // Both listener objects are created once here and registered in onResume.
            conferenceListener = new ConferenceListener();

            connectionListener = new ConnectionListener2();

            // The dimmer and attachment area start hidden; openAttachments fades and slides them
            // in.
            dimmer = findViewById(R.id.toktv_chat_dimmer);
            dimmer.setVisibility(View.GONE);

            attachmentArea = (FrameLayout) findViewById(R.id.toktv_chat_bottomarea);
            attachmentArea.setVisibility(View.GONE);

            editorArea = findViewById(R.id.toktv_chat_editor_area);
            disabledMessageView = (TextView) findViewById(R.id.toktv_chat_disabled_editor_message);
            messageEdit = (EditText) findViewById(R.id.toktv_chat_message_edit);
            // The IME action is consumed only when sendTextMessage actually sent something, so an
            // empty or too long text leaves the action unhandled.
            messageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    return sendTextMessage();
                }
            });
            messageEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Trimmed text decides the state, so a whitespace-only field counts as EMPTY
                    // and shows the PTT button instead of send. setEditorStatus ignores a repeated
                    // state, so each keystroke in TEXT does not restart animations.
                    setEditorStatus(editable.toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);
                }
            });

            // The popup is anchored to the window's content root view; init must run before the
            // listeners below are attached.
            emojiPopup = new EmojiPopup(getWindow().getDecorView().findViewById(android.R.id.content), this);
            emojiPopup.init();
            emojiPopup.setDismissListener(new EmojiPopup.KeyboardListener() {
                @Override
                public void onKeyboardHeightChanged(int height) {
                }

                @Override
                public void onDismiss() {
                    // Acts only if the popup is still showing, and resets the button icon from
                    // keyboard back to emoji.
                    if (emojiPopup.isShowing()) {
                        emojiPopup.dismiss();
                        emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
                    }
                }
            });
            emojiPopup.setOnEmojiSelectedListener(new EmojiGrid.OnEmojiSelectedListener() {
                @Override
                public void onEmojiSelected(Emojicon emojicon) {
                    // Inserts at the cursor or replaces the current selection. A selection can run
                    // backwards, so min and max order it: a selection from 5 to 2 replaces
                    // characters 2 to 5. A negative start means there is no cursor, and the emoji
                    // is appended.
                    if (messageEdit != null && emojicon != null) {
                        int start = messageEdit.getSelectionStart();
                        int end = messageEdit.getSelectionEnd();
                        if (start < 0) {
                            messageEdit.append(emojicon.getEmoji());
                        } else {
                            messageEdit.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
                        }
                    }
                }
            });
            emojiPopup.setBackspaceListener(new EmojiPopup.BackspaceListener() {
                @Override
                public void onBackspaceClick(View view) {
                    // Builds a DEL key event flagged as coming from the soft keyboard and
                    // dispatches it to the field, so the popup's backspace deletes exactly as the
                    // keyboard key would.
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    messageEdit.dispatchKeyEvent(event);
                }
            });

            // The picture, sound and recorder views all start hidden because only the text field
            // is shown in the initial EMPTY state.
            pictureView = (ChatPictureView) findViewById(R.id.toktv_chat_attach_picture);
            pictureView.setVisibility(View.GONE);

            soundView = (ChatSoundView) findViewById(R.id.toktv_chat_attach_sound);
            soundView.setVisibility(View.GONE);

            audioRecorderView = (ChatAudioRecorderView) findViewById(R.id.toktv_chat_attach_ptt);
            audioRecorderView.setVisibility(View.GONE);

            // Hidden until an attachment or recording puts it on the left instead of the emoji
            // button.
            cancelButton = (ImageView) findViewById(R.id.toktv_chat_cancel);
            cancelButton.setVisibility(View.GONE);

            attachButton = (ImageView) findViewById(R.id.toktv_chat_attachment);
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAttachments();
                }
            });
            attachButton.setVisibility(View.VISIBLE);

            emojiButton = (ImageView) findViewById(R.id.toktv_chat_emoji);
            emojiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleEmojiPanel();
                }
            });
            emojiButton.setVisibility(View.VISIBLE);

            pttButton = (ImageView) findViewById(R.id.toktv_chat_ptt);
            // Down starts a recording only with microphone permission and with PTT enabled;
            // without permission it asks for it and returns false. Up asks the recorder for a
            // delayed stop, and cancel or outside discards, whether or not a recording was
            // started.
            pttButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    boolean handled = false;
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (!PermissionHelper.hasPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO)) {
                                PermissionHelper.requestMicrophone(ChatActivity.this, null);
                            } else {
                                if (pttEnabled) {
                                    startPttRecording();
                                    handled = true;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            finishPttRecording();
                            handled = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            cancelPttRecording();
                            handled = true;
                            break;
                    }
                    return handled;
                }
            });
            pttButton.setVisibility(View.VISIBLE);

            sendButton = (ImageView) findViewById(R.id.toktv_chat_send);
            // Tints the send icon with the theme color using multiply blending.
            sendButton.setColorFilter(new PorterDuffColorFilter(ColorUtils.resolveColor(this, R.color.toktv_theme_color), PorterDuff.Mode.MULTIPLY));
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendTextMessage();
                }
            });
            // Hidden at start because the initial EMPTY state shows the PTT button on the right.
            sendButton.setVisibility(View.GONE);

            messageAdapter = new ChatAdapter(this, chat);
            messageList = (ListView) findViewById(R.id.toktv_chat_message_list);
            // Stacking from the bottom keeps the newest messages at the bottom, and normal
            // transcript mode scrolls new rows into view only when the list is already at the end.
            messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            messageList.setStackFromBottom(true);
            messageList.setAdapter(messageAdapter);

            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.toktv_chat_message_swipe_refresh_layout);
            refreshLayout.setColorSchemeResources(R.color.toktv_theme_color);
            // Pull-to-refresh loads older messages by widening the loader window.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadMoreMessages();
                }
            });

            // The first load fetches at most 100 messages.
            loadLimit = 100;
            initialLoadDone = false;
            attachmentsOpen = false;
            attachmentView = null;

            editorStatus = EditorStatus.EMPTY;

            // Starts loader 0 with this activity as callback; onCreateLoader reads loadLimit, so
            // it has to be set first.
            getSupportLoaderManager().initLoader(0, null, this);

            ActionLogger.logAction(this, ActionLogger.Type.CHAT_ENTER);
            Analytics.trackScreen(this, "Chat");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isRecreating()) {

            // Runs the chat update handler once before registering it, so the chat, menu, editor
            // status and PTT state are current on every resume.
            chatListener.onChatUpdated();

            // Registers the chat object held after the refresh above; chat updates may later
            // replace the field, and onPause removes whatever object the field then holds.
            ChatManager2.addOpenChat(chat);

            if (Chat.Type.PRIVATE.equals(chat.getType())) {
                if (chatUser != null) {
                    // The user update listener needs a concrete user, so it is attached only when
                    // chatUser is known.
                    UserManager.addUserListener(chatUser, userStatusListener);
                    setActionBarTitle(chatUser.getNickname());
                    setActionBarSubtitle(getFriendStatusText(chatUser));
                }
                UserManager.addOnlineListener(userListener);
            }

            ChatManager2.addChatListener(chatId, chatListener);
            ConferenceManager.addListener(conferenceListener, false);

            TokTvClient.getInstance().addStatusListener(connectionListener, true);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!isRecreating()) {

            // Runs on every pause, before the listeners are removed, to settle any recording view
            // and sound playback.
            audioRecorderView.toggle();
            SoundPlayer.stopPlayback(4);

            // Removes each listener added in onResume, so no callback reaches this activity while
            // it is paused.
            TokTvClient.getInstance().removeStatusListener(connectionListener);

            if (Chat.Type.PRIVATE.equals(chat.getType())) {
                UserManager.removeOnlineListener(userListener);
                if (chatUser != null) {
                    UserManager.removeUserListener(chatUser, userStatusListener);
                }
            }

            ConferenceManager.removeListener(conferenceListener);
            ChatManager2.removeChatListener(chatId, chatListener);

            ChatManager2.removeOpenChat(chat);
        }

    }

    @Override
    public void onBackPressed() {

        // Back closes an open attachment panel first and leaves the activity only on the next
        // press.
        if (attachmentsOpen) {
            closeAttachments();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The panel gets first claim on activity results; the flag is checked first because
        // attachmentView is null whenever the panel is closed.
        if (attachmentsOpen && attachmentView.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Returns a string resource id, not text, and is used as the action bar subtitle.
     */
    private int getFriendStatusText(@NonNull User user) {
        boolean isOnline = user.isOnline();
        return resolveFriendStatus(user, isOnline);
    }

    /**
     * Reports available only when the user is online and the friendship is mutual (BOTH); online
     * without mutual friendship and offline both map to away.
     */
    private int resolveFriendStatus(@NonNull User user, boolean isOnline) {

        int text;

        if (isOnline) {
            text = User.FriendStatus.BOTH.equals(user.getFriendStatus())
                    ? R.string.toktv_friend_status_available
                    : R.string.toktv_friend_status_away;
        } else {
            text = R.string.toktv_friend_status_away;
        }

        return text;

    }

    /**
     * Reuses the intent from TokTvEngine with a call action and a single JID. It clears the
     * activities above the intent's target and closes this chat. Nothing happens when there is no
     * call intent.
     */
    private void startCall(User user) {

        if (callIntent != null) {
            callIntent.putExtra("toktv.action", "call");
            callIntent.putExtra("toktv.user", user.getJid());
            callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(callIntent);

            finish();
            // The analytics event is recorded after finish, which only schedules the close, so the
            // call still runs.
            Analytics.track(this, "Social", "Talk", "Start", 1L);
        }

    }

    /**
     * Works like startCall but passes every JID under "toktv.users". The analytics value is
     * the number of users called.
     */
    private void startGroupCall(User[] users) {

        if (callIntent != null) {
            // Collects the JIDs in the same order as the users array.
            String[] userNames = new String[users.length];
            for (int i = 0; i < users.length; i++) {
                userNames[i] = users[i].getJid();
            }
            callIntent.putExtra("toktv.action", "call");
            callIntent.putExtra("toktv.users", userNames);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(callIntent);

            finish();
            Analytics.track(this, "Social", "Talk", "Start", (long) users.length);
        }

    }

    /**
     * Rebuilds the whole menu on each call from login, chat type, friendship, conference and
     * membership state. Without a logged-in user the list stays empty and setMenuItems clears the
     * menu.
     */
    private void refreshActions() {

        List<ActionItem> actions = new ArrayList<ActionItem>();
        User me = Session.getCurrentUser();

        if (Session.isLoggedIn() && me != null) {

            if (Chat.Type.PRIVATE.equals(chat.getType())) {

                // Call actions need a mutual friendship and a call intent; the delete action below
                // is added for every private chat regardless.
                if (chatUser != null && User.FriendStatus.BOTH.equals(chatUser.getFriendStatus())) {
                    if (callIntent != null) {
                        // During a conference the chat user can only be added to the running call,
                        // and only if this user hosts it.
                        if (ConferenceManager.isInConference()) {
                            List<User> invitedUsers = new ArrayList<User>();
                            Collections.addAll(invitedUsers, ConferenceManager.getInvitedUsers());
                            // The invited list must not already hold the user and must have fewer
                            // than 3 entries: with 2 invited the add action appears, with 3 it
                            // does not.
                            if (User.FriendStatus.BOTH.equals(chatUser.getFriendStatus())
                                    && chatUser.hasCapability(User.Capability.TALK)
                                    && TokTvConfig.callsEnabled
                                    && ConferenceManager.isHosting()
                                    && !invitedUsers.contains(chatUser)
                                    && invitedUsers.size() < 3) {
                                actions.add(new ActionItem(R.drawable.toktv_action_addtocall, R.string.toktv_action_addtocall, true, new BackHandler() {
                                    @Override
                                    public void onBack() {
                                        startCall(chatUser);
                                    }
                                }));
                            }
                        } else {
                            // Outside a conference a plain call action appears when the user can
                            // talk and calls are enabled in the config.
                            if (User.FriendStatus.BOTH.equals(chatUser.getFriendStatus())
                                    && chatUser.hasCapability(User.Capability.TALK)
                                    && TokTvConfig.callsEnabled) {
                                actions.add(new ActionItem(R.drawable.toktv_action_call, R.string.toktv_action_call, true, new BackHandler() {
                                    @Override
                                    public void onBack() {
                                        startCall(chatUser);
                                    }
                                }));
                            }
                        }
                    }
                }
                actions.add(new ActionItem(0, R.string.toktv_action_delete, false, new BackHandler() {
                    @Override
                    public void onBack() {
                        confirmDeleteChat();
                    }
                }));

            } else if (Chat.Type.GROUP.equals(chat.getType())) {

                if (callIntent != null) {
                    final List<User> recipients = new ArrayList<User>();
                    boolean isAdmin = false;
                    // Walks the member list once: the entry for the current user decides whether
                    // they are admin, and every other member becomes a call recipient if the
                    // friendship is mutual and they can talk.
                    List<GroupChatMember> members = ChatManager2.getGroupMembers(this, chat.getId());
                    for (GroupChatMember member : members) {
                        User user = member.getUser();
                        if (user.equals(me)) {
                            if (GroupChatMember.Role.ADMIN.equals(member.getRole())) {
                                isAdmin = true;
                            }
                        } else {
                            if (User.FriendStatus.BOTH.equals(user.getFriendStatus())
                                    && user.hasCapability(User.Capability.TALK)) {
                                recipients.add(user);
                            }
                        }
                    }
                    // A group call is offered only to an admin outside a conference with 1 to 3
                    // eligible recipients; with 4 eligible members or none, no call action is
                    // added.
                    if (TokTvConfig.callsEnabled
                            && !ConferenceManager.isInConference()
                            && isAdmin && recipients.size() > 0 && recipients.size() < 4) {
                        actions.add(new ActionItem(R.drawable.toktv_action_call, R.string.toktv_action_call, true, new BackHandler() {
                            @Override
                            public void onBack() {
                                // Uses the recipients collected when the menu was built, not a
                                // fresh member lookup.
                                startGroupCall(recipients.toArray(new User[recipients.size()]));
                            }
                        }));
                    }
                }
                // Group options are offered for every group chat and open the options screen with
                // the same chat id.
                actions.add(new ActionItem(0, R.string.toktv_action_groupoptions, false, new BackHandler() {
                    @Override
                    public void onBack() {
                        Intent options = new Intent(ChatActivity.this, GroupChatOptionsActivity.class);
                        options.putExtra("chatId", chatId);
                        ActivityLauncher.launch(ChatActivity.this, options);
                    }
                }));
                // A group the user has left can only be deleted; an active group offers clear
                // history and leave instead.
                if (chat.isGroupLeft()) {
                    actions.add(new ActionItem(0, R.string.toktv_action_delete, false, new BackHandler() {
                        @Override
                        public void onBack() {
                            confirmDeleteChat();
                        }
                    }));
                } else {
                    actions.add(new ActionItem(0, R.string.toktv_action_clearhistory, false, new BackHandler() {
                        @Override
                        public void onBack() {
                            confirmClearHistory();
                        }
                    }));
                    actions.add(new ActionItem(0, R.string.toktv_action_leavegroupchat, false, new BackHandler() {
                        @Override
                        public void onBack() {
                            confirmLeaveGroup();
                        }
                    }));
                }

            }

        }

        setMenuItems(actions);

    }

    /**
     * Disables PTT while a conference runs and enables it otherwise, repainting the button in both
     * cases.
     */
    private void updatePttState() {

        if (ConferenceManager.isInConference()) {

            pttEnabled = false;
            updatePttButton();

        } else {

            pttEnabled = true;
            updatePttButton();

        }

    }

    /**
     * Shows the editor or an explanation in its place. When the editor is disabled the attachment
     * panel is closed as well, so no panel stays open over a hidden editor.
     */
    private void refreshEditorStatus() {

        if (Chat.Type.PRIVATE.equals(chat.getType())) {

            if (chatUser != null && User.FriendStatus.BOTH.equals(chatUser.getFriendStatus())) {

                // Clears the explanation text when the editor is usable.
                disabledMessageView.setText("");
                editorArea.setVisibility(View.VISIBLE);
                disabledMessageView.setVisibility(View.GONE);

            } else {

                closeAttachments();
                // The explanation names the other user through their display name.
                disabledMessageView.setText(getString(R.string.toktv_chat_privatechat_nofriendship, chatUser.getDisplayName()));
                editorArea.setVisibility(View.GONE);
                disabledMessageView.setVisibility(View.VISIBLE);

            }

        } else if (Chat.Type.GROUP.equals(chat.getType())) {

            if (chat.isGroupLeft()) {

                closeAttachments();
                disabledMessageView.setText(R.string.toktv_chat_groupchat_left);
                editorArea.setVisibility(View.GONE);
                disabledMessageView.setVisibility(View.VISIBLE);

            } else {

                disabledMessageView.setText("");
                editorArea.setVisibility(View.VISIBLE);
                disabledMessageView.setVisibility(View.GONE);

            }

        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads loadLimit when the loader is created, which is why loadMoreMessages restarts the
        // loader instead of just changing the field.
        return ChatManager2.createMessagesLoader(this, chatId, loadLimit);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Each finished load marks the chat read and stops the refresh spinner.
        ChatManager2.markChatRead(this, chat);
        refreshLayout.setRefreshing(false);

        // The count and first visible position are taken before the swap so the same message can
        // be kept at the top afterwards.
        int count = messageList.getCount();
        int pos = messageList.getFirstVisiblePosition();
        messageAdapter.swapCursor(data);
        int newCount = messageList.getCount();
        if (!initialLoadDone) {
            initialLoadDone = true;
            if (newCount > 0) {
                // The first load with any rows jumps to the last, newest message.
                messageList.setSelection(messageList.getCount() - 1);
            }
        } else {
            // Shifts the old position by the number of rows added in front: with 100 rows,
            // position 0 on top and 200 rows after the swap, the list moves to position 100, the
            // message that was on top before. Out of range results leave the list where it is.
            int newPos = newCount - count + pos;
            if (newPos >= 0 && newPos < newCount) {
                messageList.setSelection(newPos);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset.
        messageAdapter.swapCursor(null);
    }

    /**
     * Grows the window only while it is smaller than the chat's message count: with 250 messages
     * the limit goes 100, 200, 300, and a further pull just stops the spinner.
     */
    private void loadMoreMessages() {
        if (loadLimit < chat.getMessages()) {
            loadLimit += 100;
            getSupportLoaderManager().restartLoader(0, null, this);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Does nothing when the state does not change. Each case first cancels pending fades so a
     * running fade cannot end up hiding the newly chosen view, then picks the content and both
     * buttons; the attach button is shown only in EMPTY.
     */
    private void setEditorStatus(EditorStatus status) {
        if (editorStatus != status) {
            editorStatus = status;
            switch (editorStatus) {
                case EMPTY:
                    cancelAnimations();
                    setAttachButtonVisible(true);
                    transitionContent(messageEdit);
                    transitionLeftButtons(emojiButton);
                    transitionRightButtons(pttButton);
                    break;
                case TEXT:
                    cancelAnimations();
                    setAttachButtonVisible(false);
                    transitionContent(messageEdit);
                    transitionLeftButtons(emojiButton);
                    transitionRightButtons(sendButton);
                    break;
                case PICTURE:
                    cancelAnimations();
                    setAttachButtonVisible(false);
                    transitionContent(pictureView);
                    transitionLeftButtons(cancelButton);
                    transitionRightButtons(sendButton);
                    break;
                case SOUND:
                    cancelAnimations();
                    setAttachButtonVisible(false);
                    transitionContent(soundView);
                    transitionLeftButtons(cancelButton);
                    transitionRightButtons(sendButton);
                    break;
                case PTT_RECORDING:
                    cancelAnimations();
                    setAttachButtonVisible(false);
                    transitionContent(audioRecorderView);
                    transitionLeftButtons(cancelButton);
                    transitionRightButtons(pttButton);
                    break;
                case PTT_RECORDED:
                    cancelAnimations();
                    setAttachButtonVisible(false);
                    transitionContent(audioRecorderView);
                    transitionLeftButtons(cancelButton);
                    transitionRightButtons(sendButton);
                    break;
            }
        }
    }

    /**
     * The left slot holds either the emoji or the cancel button; both are passed so the one not
     * chosen fades out.
     */
    private void transitionLeftButtons(View button) {
        transitionView(emojiButton, button);
        transitionView(cancelButton, button);
    }

    /**
     * The right slot holds either the PTT or the send button.
     */
    private void transitionRightButtons(View button) {
        transitionView(pttButton, button);
        transitionView(sendButton, button);
    }

    /**
     * Lists every content view so that exactly the chosen one remains or becomes visible.
     */
    private void transitionContent(View view) {
        transitionView(messageEdit, view);
        transitionView(pictureView, view);
        transitionView(soundView, view);
        transitionView(audioRecorderView, view);
    }

    private void setAttachButtonVisible(boolean visible) {
        attachButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes each animation before cancelling it; the remove in its finish listener then finds
     * nothing, and the monitor is reentrant if that listener runs on this thread.
     */
    private void cancelAnimations() {
        synchronized (pendingAnimations) {
            while (pendingAnimations.size() > 0) {
                BaseAnimation animation = pendingAnimations.remove(0);
                animation.cancel();
            }
        }
    }

    /**
     * Four cases: a visible view that is not the target fades out, a visible target is left alone,
     * a hidden target fades in, and a hidden non-target is left alone. The fade-out listener sets
     * GONE itself only when the finish reports animate as false.
     */
    private void transitionView(final View from, final View to) {
        synchronized (pendingAnimations) {
            if (from.getVisibility() == View.VISIBLE) {
                if (from != to) {
                    BaseAnimation animation = FadeOut.create(from, null, new BaseAnimation.OnFinishListener() {
                        @Override
                        public void onFinish(BaseAnimation animation, boolean animate) {
                            synchronized (pendingAnimations) {
                                pendingAnimations.remove(animation);
                            }
                            if (!animate) {
                                from.setVisibility(View.GONE);
                            }
                        }
                    });
                    pendingAnimations.add(animation);
                    animation.start();
                }
            } else {
                if (from == to) {
                    BaseAnimation animation = FadeIn.create(from, null, new BaseAnimation.OnFinishListener() {
                        @Override
                        public void onFinish(BaseAnimation animation, boolean animate) {
                            synchronized (pendingAnimations) {
                                pendingAnimations.remove(animation);
                            }
                        }
                    });
                    pendingAnimations.add(animation);
                    animation.start();
                }
            }
        }
    }

    /**
     * When the popup is closed and the keyboard is open, it only closes the keyboard; otherwise it
     * focuses the field, shows the popup and asks for the soft keyboard. The button shows the
     * keyboard icon while the popup route is active and the emoji icon after it is dismissed.
     */
    private void toggleEmojiPanel() {
        if (!emojiPopup.isShowing()) {
            if (emojiPopup.isKeyboardOpen()) {
                emojiPopup.closeKeyboard();
            } else {
                messageEdit.setFocusableInTouchMode(true);
                messageEdit.requestFocus();
                emojiPopup.showPopup();
                final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(messageEdit, InputMethodManager.SHOW_IMPLICIT);
            }
            emojiButton.setImageResource(R.drawable.toktv_chat_keyboard);
        } else {
            emojiPopup.dismiss();
            emojiButton.setImageResource(R.drawable.toktv_chat_emoji);
        }
    }

    /**
     * The panel opens only after storage permission is granted; a denial does nothing. The flag
     * check prevents a second panel when the button is tapped again while the panel is open.
     */
    private void openAttachments() {
        PermissionHelper.requestStorage(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
                if (!attachmentsOpen) {

                    attachmentsOpen = true;

                    KeyboardUtils.hideKeyboard(messageEdit);

                    // A new panel is built on each open; closeAttachments removes it from the area
                    // once its close animation ends.
                    attachmentView = new AttachmentPanel(ChatActivity.this);
                    attachmentView.setListener(new AttachmentListener());
                    attachmentArea.addView(attachmentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                    dimmer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeAttachments();
                        }
                    });

                    // Dimmer and panel come in over 300 ms with deceleration; the close path uses
                    // acceleration over the same time.
                    BaseAnimation dimmerAnimation = FadeIn.create(dimmer, 300l, new DecelerateInterpolator(), null, null);
                    dimmerAnimation.start();

                    BaseAnimation openAnimation = SlideInAnimation.create(attachmentArea, SlideDirection.BOTTOM, 300l, new DecelerateInterpolator(), null, null);
                    openAnimation.start();

                    Analytics.trackScreen(ChatActivity.this, "Chat Attachments");

                }
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Clears the flag and the panel reference at once, so onActivityResult and onBackPressed stop
     * routing to the panel even while it is still sliding out.
     */
    private void closeAttachments() {

        if (attachmentsOpen) {

            attachmentsOpen = false;

            attachmentView = null;

            dimmer.setOnClickListener(null);

            BaseAnimation dimmerAnimation = FadeOut.create(dimmer, 300l, new AccelerateInterpolator(), null, null);
            dimmerAnimation.start();

            // The area is hidden and emptied only in the finish listener, after the slide-out has
            // run.
            BaseAnimation closeAnimation = SlideOutAnimation.create(attachmentArea, SlideDirection.BOTTOM, 300l, new AccelerateInterpolator(), null, new BaseAnimation.OnFinishListener() {
                @Override
                public void onFinish(BaseAnimation animation, boolean animate) {
                    attachmentArea.setVisibility(View.GONE);
                    attachmentArea.removeAllViews();
                }
            });
            closeAnimation.start();

        }

    }

    // Restores the text editor and the text send action after an attachment or recording
    private void resetEditor() {

        // Derives the state from the field, so text typed before an attachment or recording is
        // still there and brings back TEXT.
        setEditorStatus(messageEdit.getText().toString().trim().length() == 0 ? EditorStatus.EMPTY : EditorStatus.TEXT);

        // The attachment and recording flows replace the send listener, so it is bound to the text
        // send again here.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTextMessage();
            }
        });

    }

    /**
     * Trims the text and sends only 1 to 1000 characters; longer text stays in the field unsent.
     * Clearing the field fires the text watcher, which switches the editor to EMPTY.
     */
    private boolean sendTextMessage() {

        String text = messageEdit.getText().toString().trim();

        boolean delivered = false;

        if (text.length() != 0 && text.length() <= 1000) {
            messageEdit.setText("");
            ChatManager2.sendTextMessage(ChatActivity.this, chat, text);
            delivered = true;
        }

        return delivered;

    }

    /**
     * Binds cancel and send to this picture's values; send starts the upload and resets the editor
     * at once without waiting for it.
     */
    private void attachPicture(final Uri uri, final int width, final int height, final int rotation) {

        pictureView.setImage(uri, width, height, rotation);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPicture();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPicture(uri, width, height, rotation);
                resetPicture();
            }
        });

        setEditorStatus(EditorStatus.PICTURE);

    }

    /**
     * Encodes the thumbnail and sends on a new background thread so the encoding does not run on
     * the UI thread; the uri is passed on as a string.
     */
    private void sendPicture(final Uri uri, final int width, final int height, final int rotation) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] thumbnail = ThumbnailEncoder.encodeThumbnail(ChatActivity.this, uri, width, height, rotation);
                ChatManager2.sendPictureMessage(ChatActivity.this, chat, uri.toString(), width, height, rotation, thumbnail);
            }
        }).start();

    }

    /**
     * Resets the editor state first, then clears the picture preview.
     */
    private void resetPicture() {

        resetEditor();
        pictureView.clear();

    }

    /**
     * Binds the sound preview and wires cancel and send; name and duration are only passed on to
     * sendSoundMessage.
     */
    private void attachSound(final String url, final String type, final String name, final String duration) {

        soundView.bind(url, type);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSound();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatManager2.sendSoundMessage(ChatActivity.this, chat, url, type, name, duration);
                resetSound();
            }
        });

        setEditorStatus(EditorStatus.SOUND);

    }

    private void resetSound() {

        resetEditor();
        soundView.reset();

    }

    /**
     * Three looks: active while recording, inactive when idle, and a disabled tint while PTT is
     * off during a conference.
     */
    private void updatePttButton() {
        if (pttEnabled) {
            if (pttRecording) {
                pttButton.setBackgroundResource(R.drawable.toktv_chat_ptt_active_bg);
                pttButton.setColorFilter(new PorterDuffColorFilter(ColorUtils.resolveColor(this, R.color.toktv_chat_ptt_active_filter), PorterDuff.Mode.MULTIPLY));
            } else {
                pttButton.setBackgroundResource(R.drawable.toktv_chat_ptt_inactive_bg);
                pttButton.setColorFilter(new PorterDuffColorFilter(ColorUtils.resolveColor(this, R.color.toktv_chat_ptt_inactive_filter), PorterDuff.Mode.MULTIPLY));
            }
        } else {
            pttButton.setBackgroundResource(R.drawable.toktv_chat_ptt_inactive_bg);
            pttButton.setColorFilter(new PorterDuffColorFilter(ColorUtils.resolveColor(this, R.color.toktv_chat_ptt_disabled_filter), PorterDuff.Mode.MULTIPLY));
        }
    }

    /**
     * Hides the keyboard and removes the cancel action while recording. If the recorder is not
     * ready yet, the recording starts in onReadyToRecord; an exception from startRecording in
     * either path resets the editor.
     */
    private void startPttRecording() {

        KeyboardUtils.hideKeyboard(messageEdit);

        cancelButton.setOnClickListener(null);

        audioRecorderView.setListener(new ChatAudioRecorderView.RecordingListener() {
            @Override
            public void onReadyToRecord() {
                try {
                    audioRecorderView.startRecording(chat);
                } catch (Exception e) {
                    resetEditor();
                }
            }

            @Override
            public void onRecordingStarted() {
                // The button switches to its active look only once the recorder reports that
                // recording began.
                pttRecording = true;
                updatePttButton();
            }

            // Detaches the listener and moves on to the recorded state, where send and cancel are
            // bound.
            @Override
            public void onRecordingFinished() {
                pttRecording = false;
                audioRecorderView.setListener(null);
                updatePttButton();
                showRecordedPtt();
            }

            // A discarded recording detaches the listener and restores the text editor.
            @Override
            public void onRecordingDiscarded() {
                pttRecording = false;
                audioRecorderView.setListener(null);
                updatePttButton();
                onPttDone();
            }

            @Override
            public void onPlaybackStarted() {

            }

            @Override
            public void onPlaybackStopped() {

            }
        });

        setEditorStatus(EditorStatus.PTT_RECORDING);

        if (audioRecorderView.isReadyToRecord()) {
            try {
                audioRecorderView.startRecording(chat);
            } catch (Exception e) {
                resetEditor();
            }
        }
    }

    /**
     * The stop is delayed by the recorder view; onRecordingFinished arrives afterwards.
     */
    private void finishPttRecording() {
        audioRecorderView.stopRecordingAfterDelay();
    }

    private void cancelPttRecording() {
        audioRecorderView.cancel();
    }

    /**
     * Wires cancel to discard the recording and send to hand it to ChatManager2, then shows the
     * recorded state.
     */
    private void showRecordedPtt() {

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioRecorderView.cancel();
                onPttDone();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filePath = audioRecorderView.getRecordingFile().getAbsolutePath();
                String mimeType = audioRecorderView.getRecordingType();
                long duration = audioRecorderView.getRecordingDuration();
                ChatManager2.sendAudioMessage(ChatActivity.this, chat, filePath, mimeType, duration);
                // Asks the view to keep the audio file before cancel clears it, since the file
                // path was just passed to sendAudioMessage.
                audioRecorderView.setPreserveAudioFileOnClear(true);
                audioRecorderView.cancel();
                onPttDone();
            }
        });

        setEditorStatus(EditorStatus.PTT_RECORDED);

    }

    private void onPttDone() {
        resetEditor();
    }

    /**
     * The three confirm dialogs share one pattern: a themed builder, cancel only dismisses, and
     * the positive button dismisses and then runs the action.
     */
    private void confirmClearHistory() {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
        alert.setTitle(R.string.toktv_action_clearhistory);
        alert.setMessage(R.string.toktv_clearchat_confirm);
        alert.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.setPositiveButton(R.string.toktv_action_clearhistory, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                clearHistory();
            }
        });
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Shows progress until the callback arrives; on success the activity finishes, and on error it
     * logs, hides progress and shows a toast.
     */
    private void clearHistory() {

        showProgress();

        ChatManager2.deleteChatHistory(this, chat, new ChatManager2.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                finish();
                Analytics.track(ChatActivity.this, "Social", "Chat", "Clear");
            }

            @Override
            public void onError(Exception e) {
                Log.e(TokTvConfig.chatLogTag, "unexpected error while deleting history for chat " + chatId, e);
                hideProgress();
                Toast.makeText(ChatActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            }
        });

    }

    private void confirmDeleteChat() {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
        alert.setTitle(R.string.toktv_action_delete);
        alert.setMessage(R.string.toktv_deletechat_confirm);
        alert.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.setPositiveButton(R.string.toktv_action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteChat();
            }
        });
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Same flow as clearHistory, but deletes the whole chat.
     */
    private void deleteChat() {

        showProgress();

        ChatManager2.deleteChat(this, chat, new ChatManager2.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                Analytics.track(ChatActivity.this, "Social", "Chat", "Delete");
                finish();
            }

            @Override
            public void onError(Exception e) {
                Log.e(TokTvConfig.chatLogTag, "unexpected error while deleting chat " + chatId, e);
                hideProgress();
                Toast.makeText(ChatActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
            }
        });

    }

    private void confirmLeaveGroup() {
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.TokTv_Dialog));
        alert.setTitle(R.string.toktv_action_leavegroupchat);
        alert.setMessage(R.string.toktv_leavegroupchat_confirm);
        alert.setNegativeButton(R.string.toktv_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alert.setPositiveButton(R.string.toktv_action_leavegroupchat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                leaveGroup();
            }
        });
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Leaves as the current user. On success the activity stays open and refreshes the editor and
     * menu into their left-group form.
     */
    private void leaveGroup() {

        showProgress();

        User me = Session.getCurrentUser();
        if (Session.isLoggedIn() && me != null) {

            ChatManager2.leaveGroupChat(this, chat, me, new ChatManager2.Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    refreshEditorStatus();
                    refreshActions();
                    hideProgress();
                    KeyboardUtils.hideKeyboard(messageEdit);
                    Analytics.track(ChatActivity.this, "Social", "Chat", "Leave");
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TokTvConfig.chatLogTag, "unexpected error while leaving group chat " + chatId, e);
                    hideProgress();
                    Toast.makeText(ChatActivity.this, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                }
            });

        }

    }

    /**
     * Launches this activity for an existing chat id, the only input onCreate needs.
     */
    public static void open(Activity activity, int chatId) {
        Intent chat = new Intent(activity, ChatActivity.class);
        chat.putExtra("chatId", chatId);
        ActivityLauncher.launch(activity, chat);
    }

    /**
     * Returns false and shows a toast when the user lacks the chat capability; otherwise it looks
     * up the private chat through ChatManager2 and launches with its id.
     */
    public static boolean openPrivateChat(Context context, User user) {
        boolean supported = true;
        if (!user.hasCapability(User.Capability.CHAT)) {
            supported = false;
            Toast.makeText(context, context.getString(R.string.toktv_chat_unsupported, user.getNickname()), Toast.LENGTH_LONG).show();
        } else {
            Chat chat = ChatManager2.getPrivateChat(context, user, true);
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("chatId", chat.getId());
            ActivityLauncher.launch(context, intent);
        }
        return supported;
    }

    /**
     * Each selection first binds the attachment into the editor and then closes the panel.
     */
    private class AttachmentListener implements AttachmentPanel.AttachmentListener {
        @Override
        public void onSoundSelected(String url, String type, String name, String duration) {
            attachSound(url, type, name, duration);
            closeAttachments();
        }

        @Override
        public void onImageSelected(Uri uri, int width, int height, int rotation) {
            attachPicture(uri, width, height, rotation);
            closeAttachments();
        }

        @Override
        public void onCloseRequested() {
            closeAttachments();
        }
    }

    /**
     * Any conference update relaunches the shared call intent and finishes this chat; the other
     * events only refresh the menu and PTT state.
     */
    private class ConferenceListener extends ConferenceManager.EmptyConferenceListener {
        @Override
        public void onConferenceUpdated(boolean active, User[] invitedUsers) {

            if (callIntent != null) {
                // Removes the action and single-user extras that startCall puts on the shared
                // intent before relaunching it.
                callIntent.removeExtra("toktv.action");
                callIntent.removeExtra("toktv.user");
                callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(callIntent);
            }
            finish();

        }

        @Override
        public void onMediaReady() {
            refreshActions();
            updatePttState();
        }

        @Override
        public void onUserJoined(User user) {
            refreshActions();
            updatePttState();
        }

        @Override
        public void onUserLeft(User user) {
            refreshActions();
            updatePttState();
        }
    }

    /**
     * Offline disables the send button and dims it to a quarter opacity; any other status enables
     * it at full opacity.
     */
    private class ConnectionListener2 implements TokTvClient.ConnectionStatusListener {
        @Override
        public void onStatusChanged(TokTvClient.ConnectionStatus connectionStatus) {
            if (TokTvClient.ConnectionStatus.OFFLINE == connectionStatus) {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.25f);
            } else {
                sendButton.setEnabled(true);
                sendButton.setAlpha(1.0f);
            }
        }
    }

}
