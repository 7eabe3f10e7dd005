package tv.tok.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.tok.R;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.session.Session;
import tv.tok.ui.addfriends.AddFriendsActivity;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.chatmanagement.GroupChatOptionsActivity;
import tv.tok.ui.chatmanagement.NewChatActivity;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.ui.main.chats.ChatsFragment;
import tv.tok.ui.me.NotificationsActivity;
import tv.tok.user.User;
import tv.tok.view.LoginView;
import tv.tok.user.UserManager;

/** The SDK's screens opened as their callers open them, signed in to the XMPP stand-in (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreensTest extends ScreensFixture {

    @Test
    public void theFriendsTabAsksForContactsOnceAndListsFriendsToSearchAndChatWith() throws Exception {
        Activity hub = friendsTabWithAFriend();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
        RecyclerView list = rows(hub, 1);
        assertEquals(app.getString(R.string.toktv_friend_status_available), ((TextView) list.getChildAt(0).findViewById(R.id.toktv_section_title)).getText().toString());
        assertTrue(texts(list.getChildAt(0)).contains("'Bobby'"));
        list.getChildAt(0).findViewById(R.id.toktv_action_chat).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        shadowOf(hub).clickMenuItem(1000);  // search
        ((TextView) hub.findViewById(R.id.toktv_action_search_et)).setText("zz");
        rows(hub, 0);
        ((TextView) hub.findViewById(R.id.toktv_action_search_et)).setText("bob");
        rows(hub, 1);

        // a denial shows the SDK's dialog, which leads to the app's settings; the next opening asks no more
        ShadowActivity.PermissionsRequest asked = shadowOf(hub).getLastRequestedPermission();
        hub.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().findViewById(R.id.toktv_permission_appsettings).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(hub).getNextStartedActivity().getAction());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(open(new Intent(app, MainActivity.class).putExtra("section", "friends"))).getLastRequestedPermission());
    }

    @Test
    public void aFriendRemovedFromTheFriendsTabLeavesTheList() throws Exception {
        Activity hub = friendsTabWithAFriend();
        rows(hub, 1).getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && hub.findViewById(R.id.toktv_list) != null; i++) {
            idle();
        }
        assertEquals(null, hub.findViewById(R.id.toktv_list));  // the empty friends layout
    }

    @Test
    public void addFriendsFindsAKnownUserAndSendsTheFriendRequest() throws Exception {
        String bobby = otherUser("Bobby");
        signIn();
        User bob = UserManager.getUserByJid(app, bobby);
        UserManager.updateProfile(app, bob, "Bobby", null, null, null);  // as known from a group chat
        for (int i = 0; i < 100 && !"Bobby".equals(bob.getDisplayName()); i++) {
            idle();
        }
        Activity add = open(new Intent(app, AddFriendsActivity.class));
        shadowOf(add).clickMenuItem(1000);  // search
        ((TextView) add.findViewById(R.id.toktv_action_search_et)).setText("Bobby");
        // the users found, then the query as an email address
        RecyclerView list = rows(add, 4);
        assertEquals("'Bobby'", texts(list.getChildAt(1).findViewById(R.id.toktv_displayname)));
        list.getChildAt(1).findViewById(R.id.toktv_action_addfriend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && !(User.FriendStatus.BOTH.equals(bob.getFriendStatus()) && ShadowToast.getTextOfLatestToast() != null); i++) {
            idle();
        }
        assertEquals(User.FriendStatus.BOTH, bob.getFriendStatus());
        assertEquals(app.getString(R.string.toktv_addfriends_inviteuser_requestsent), ShadowToast.getTextOfLatestToast());
        rows(add, 2);
    }

    @Test
    public void addFriendsInvitesAnEmailAddress() throws Exception {
        signIn();
        Activity add = open(new Intent(app, AddFriendsActivity.class));
        shadowOf(add).clickMenuItem(1000);
        ((TextView) add.findViewById(R.id.toktv_action_search_et)).setText("carl@example.com");
        rows(add, 2).getChildAt(1).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals(app.getString(R.string.toktv_addfriends_emailadded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMeTabSavesTheNamesAndTellsWhatIsMissing() throws Exception {
        signIn();
        Activity hub = saveANicknameOnTheMeTab();
        String nickname = Session.getCurrentUser().getNickname();
        // no nickname: the server's answer is told, nothing is saved
        ((TextView) hub.findViewById(R.id.toktv_nickname)).setText("");
        shadowOf(hub).clickMenuItem(1000);
        for (int i = 0; i < 50 && (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing() || ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); i++) {
            idle();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Nickname: required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(nickname, Session.getCurrentUser().getNickname());
    }

    @Test
    public void aNewGroupTakesItsMembersThenItsSubjectAndOpensTheCreatedChat() throws Exception {
        // rooms know their occupants by the nickname: a fresh account has the one the server gave it, without the Me tab
        User bob = signInWithAFriend();
        String nickname = Session.getCurrentUser().getNickname();
        Activity newChat = open(new Intent(app, NewChatActivity.class));
        newChat.findViewById(R.id.toktv_action_newgroupchat).performClick();
        Activity members = open(shadowOf(newChat).getNextStartedActivity());
        rows(members, 1).getChildAt(0).performClick();
        shadowOf(members).clickMenuItem(1000);  // confirm
        Activity subject = open(shadowOf(members).getNextStartedActivity());
        ((TextView) subject.findViewById(R.id.toktv_subject)).setText("Match night");
        shadowOf(subject).clickMenuItem(1000);
        Intent chat = null;
        for (int i = 0; i < 100 && chat == null; i++) {
            idle();
            chat = shadowOf(subject).getNextStartedActivity();
        }
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        int chatId = chat.getIntExtra("chatId", 0);
        assertEquals("Match night", ChatManager2.getChatById(app, chatId).getGroupSubject());
        for (int i = 0; i < 100 && ChatManager2.getGroupMember(app, chatId, bob) == null; i++) {
            idle();
        }
        assertTrue(ChatManager2.getGroupMember(app, chatId, bob) != null);
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "me"));
        assertEquals(nickname, ((TextView) hub.findViewById(R.id.toktv_nickname)).getText().toString());
    }

    @Test
    public void theChatsTabAsksToSignInThenShowsNoChatsThenTheFriendsMessageWithTheTabsBadge() throws Exception {
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "chats"));
        View chats = null;  // the tab's page: the pages beside it are laid out too
        for (Fragment page : ((FragmentActivity) hub).getSupportFragmentManager().getFragments()) {
            chats = page instanceof ChatsFragment ? page.getView() : chats;
        }
        View list = chats.findViewById(R.id.toktv_list);
        assertTrue(((ViewGroup) list.getParent()).getChildAt(0) instanceof LoginView);
        assertEquals(View.GONE, list.getVisibility());
        signInWithAFriend();
        for (int i = 0; i < 50 && chats.findViewById(R.id.toktv_list) != null; i++) {
            idle();
        }
        assertEquals(null, chats.findViewById(R.id.toktv_list));  // the empty layout
        View badge = ((TabLayout) hub.findViewById(R.id.toktv_tabs)).getTabAt(1).getCustomView().findViewById(R.id.toktv_tab_badge);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        Message message = new Message(Session.getCurrentUser().getJid(), Message.Type.chat);
        message.setBody("Hala Madrid");
        other.sendStanza(message);
        assertTrue(texts(rows(chats, 1).getChildAt(0)).contains("'Bobby'"));
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void theMeTabSetsAPasswordThenChecksItBeforeChangingIt() throws Exception {
        signIn();
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "me"));
        // the password made at registration is replaced without a check
        hub.findViewById(R.id.toktv_password).performClick();
        changePassword(hub, "derby1902");

        hub.findViewById(R.id.toktv_password).performClick();
        idle();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) check.findViewById(R.id.password_field)).setText("derby1903");
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.toktv_password_update_wrong_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(hub).getNextStartedActivityForResult());

        hub.findViewById(R.id.toktv_password).performClick();
        idle();
        check = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) check.findViewById(R.id.password_field)).setText("derby1902");
        check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        changePassword(hub, "derby2014");
    }

    /** Enters the new password twice on the screen the hub opened; it is saved. */
    private void changePassword(Activity hub, String password) throws Exception {
        Activity change = open(shadowOf(hub).getNextStartedActivityForResult().intent);
        ((TextView) change.findViewById(R.id.toktv_password1)).setText(password);
        ((TextView) change.findViewById(R.id.toktv_password2)).setText(password);
        change.findViewById(R.id.toktv_action_done).performClick();
        for (int i = 0; i < 100 && !change.isFinishing(); i++) {
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals(password, Session.getSession().getPassword());
        assertFalse(Session.getSession().isPasswordMissing());
    }

    @Test
    public void notificationSettingsAreSavedOnLeavingTheirScreen() throws Exception {
        signIn();
        Activity settings = open(new Intent(app, NotificationsActivity.class));
        Switch first = firstNotificationSwitch(settings);
        boolean active = first.isChecked();
        first.setChecked(!active);
        settings.onBackPressed();
        for (int i = 0; i < 100 && !settings.isFinishing(); i++) {
            idle();
        }
        assertTrue(settings.isFinishing());
        assertEquals(!active, firstNotificationSwitch(open(new Intent(app, NotificationsActivity.class))).isChecked());
    }

    private static Switch firstNotificationSwitch(Activity settings) throws InterruptedException {
        ViewGroup rows = (ViewGroup) settings.findViewById(R.id.toktv_notifications_container);
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
            idle();
        }
        return (Switch) rows.getChildAt(0).findViewById(R.id.toktv_notification_switch);
    }

    @Test
    public void groupOptionsChangeTheSubjectAddAFriendAndClearTheHistory() throws Exception {
        User bob = signInWithAFriend();
        Activity options = groupOptions();
        shadowOf(options).clickMenuItem(1001);  // change subject
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.toktv_subject)).setText("Derby night");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView subject = (TextView) options.findViewById(R.id.toktv_subject);
        for (int i = 0; i < 100 && !"Derby night".equals(subject.getText().toString()); i++) {
            idle();
        }
        assertEquals("Derby night", subject.getText().toString());

        shadowOf(options).clickMenuItem(1000);  // add a friend
        Intent pick = shadowOf(options).getNextStartedActivityForResult().intent;
        Activity friends = open(pick);
        rows(friends, 1).getChildAt(0).performClick();
        shadowOf(options).receiveResult(pick, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int chatId = options.getIntent().getIntExtra("chatId", 0);
        for (int i = 0; i < 100 && ChatManager2.getGroupMember(app, chatId, bob) == null; i++) {
            idle();
        }
        assertTrue(ChatManager2.getGroupMember(app, chatId, bob) != null);

        shadowOf(options).clickMenuItem(1002);  // clear the history
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && !options.isFinishing(); i++) {
            idle();
        }
        assertTrue(options.isFinishing());
        assertEquals(null, ChatManager2.getLastMessage(app, chatId));
    }

    @Test
    public void aLeftGroupCanOnlyBeDeletedFromItsOptions() throws Exception {
        signIn();
        Activity options = groupOptions();
        int chatId = options.getIntent().getIntExtra("chatId", 0);
        shadowOf(options).clickMenuItem(1003);  // leave
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !ChatManager2.getChatById(app, chatId).isGroupLeft(); i++) {
            idle();
        }
        assertTrue(ChatManager2.getChatById(app, chatId).isGroupLeft());
        idle();
        shadowOf(options).clickMenuItem(1000);  // the only action left: delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && ChatManager2.getChatById(app, chatId) != null; i++) {
            idle();
        }
        assertEquals(null, ChatManager2.getChatById(app, chatId));
    }

    /** The options of a group the signed-in user has just created on the Me tab's nickname. */
    private Activity groupOptions() throws Exception {
        return open(new Intent(app, GroupChatOptionsActivity.class).putExtra("chatId", newGroup().getId()));
    }

    @Test
    public void theHubOpensOnTheOverlaysSectionAndItsButtonStartsANewChat() throws Exception {
        signIn();
        // as the overlay's recent-list bar opens it (TokTvOverlay.onChatsClicked)
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("showBack", true).putExtra("section", "chats"));
        assertEquals(1, ((ViewPager) hub.findViewById(R.id.toktv_container)).getCurrentItem());
        idle();
        hub.findViewById(R.id.toktv_fab).performClick();
        assertEquals(NewChatActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupOptionsShowTheSubjectAndTheMembers() throws Exception {
        signIn();
        ChatManager2.joinGroupChatFromInvite(app, UserManager.getUserByJid(app, "bob@127.0.0.1"), "g1", "Match night", null, null, null, new Date(1000));
        Activity options = open(new Intent(app, GroupChatOptionsActivity.class).putExtra("chatId", 1));
        for (int i = 0; i < 50 && ((TextView) options.findViewById(R.id.toktv_count_members)).getText().length() == 0; i++) {
            idle();
        }
        assertFalse(options.isFinishing());
        assertEquals("Match night", ((TextView) options.findViewById(R.id.toktv_subject)).getText().toString());
        assertTrue(((TextView) options.findViewById(R.id.toktv_count_members)).getText().length() > 0);
    }

    @Test
    public void theChatScreenShowsItsEditorAndSendsTheTypedMessageToTheFriend() throws Exception {
        User bob = signInWithAFriend();
        PacketCollector received = other.createPacketCollector(new StanzaTypeFilter(Message.class));
        Activity chat = open(new Intent(app, ChatActivity.class).putExtra("chatId", ChatManager2.getPrivateChat(app, bob, true).getId()));
        assertTrue(chat.findViewById(R.id.toktv_chat_editor_area).isShown());
        ((TextView) chat.findViewById(R.id.toktv_chat_message_edit)).setText("Hala Madrid");
        chat.findViewById(R.id.toktv_chat_send).performClick();
        ListView messages = (ListView) chat.findViewById(R.id.toktv_chat_message_list);
        Message message = null;
        for (int i = 0; i < 100 && (message == null || message.getBody() == null); i++) {
            idle();
            message = received.pollResult();
        }
        assertEquals("Hala Madrid", message.getBody());
        for (int i = 0; i < 50 && messages.getCount() == 0; i++) {
            idle();
        }
        assertEquals(1, messages.getCount());
    }

    @Test
    public void facebookSignInHandsOnToTheFacebookSdksScreen() throws Exception {
        signIn();
        FacebookSdk.sdkInitialize(app);  // as TokTv.onApplicationCreate does
        Activity login = open(new Intent(app, FacebookLoginActivity.class));
        assertEquals("com.facebook.FacebookActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emailRegistrationAsksTheConsentsThenSignsIn() throws Exception {
        Activity login = open(new Intent(app, EmailLoginActivity.class));
        ((TextView) login.findViewById(R.id.toktv_email)).setText(UUID.randomUUID() + "@Example.com");
        login.findViewById(R.id.toktv_action_register).performClick();
        Intent policy = null;
        for (int i = 0; i < 100 && policy == null; i++) {
            idle();
            ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
            policy = started != null ? started.intent : null;
        }
        Activity consents = open(policy);
        consents.findViewById(R.id.toktv_privacypolicy_accept).performClick();
        assertFalse(consents.isFinishing());  // the first box is mandatory
        ((CheckBox) consents.findViewById(R.id.toktv_privacypolicy_checkbox1)).setChecked(true);
        consents.findViewById(R.id.toktv_privacypolicy_accept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(consents).getResultCode());
        shadowOf(login).receiveResult(policy, Activity.RESULT_OK, shadowOf(consents).getResultIntent());
        for (int i = 0; i < 100 && !Session.isLoggedIn(); i++) {
            idle();
        }
        assertTrue(Session.isLoggedIn());
    }
}
