package tv.tok.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.UUID;

import org.jxmpp.util.XmppStringUtils;

import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.TokTvContentProvider;
import tv.tok.chat.ChatManager2;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.chatmanagement.GroupChatOptionsActivity;
import tv.tok.ui.chatmanagement.NewChatActivity;
import tv.tok.ui.login.EmailLoginActivity;
import tv.tok.ui.login.FacebookLoginActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;

/** The SDK's screens opened as their callers open them, signed in to the XMPP stand-in (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TokTvClient client;

    @Before
    public void startTheSdk() {
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        TokTvConfig.appContext = app;
        RecentListManager.init(app);  // as TokTv.onApplicationCreate does
        client = new TokTvClient(app);
        TokTvClient.setInstance(client);
    }

    private void signIn() throws Exception {
        final EmailRegistrationResult[] account = {null};
        client.registerWithEmail(UUID.randomUUID() + "@example.com", "Ann", null, new TokTvClient.Callback<EmailRegistrationResult, RegistrationEmailException>() {
            public void onSuccess(EmailRegistrationResult result) {
                account[0] = result;
            }

            public void onError(RegistrationEmailException error) {
                throw new AssertionError(error);
            }
        });
        for (int i = 0; i < 100 && account[0] == null; i++) {
            idle();
        }
        Session.login(app, new Account(TokTvClient.decodeJid(XmppStringUtils.parseLocalpart(account[0].getJid())), account[0].getPassword(), "email", true, true), null);
        for (int i = 0; i < 100 && !Session.isLoggedIn(); i++) {
            idle();
        }
        assertTrue(Session.isLoggedIn());
    }

    @After
    public void signOut() {
        Session.logout(app);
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
        idle();
        assertFalse(options.isFinishing());
        assertEquals("Match night", ((TextView) options.findViewById(R.id.toktv_subject)).getText().toString());
        assertTrue(((TextView) options.findViewById(R.id.toktv_count_members)).getText().length() > 0);
    }

    @Test
    public void theChatScreenShowsItsEditorAndTheSentMessage() throws Exception {
        signIn();
        ChatManager2.joinGroupChatFromInvite(app, UserManager.getUserByJid(app, "bob@127.0.0.1"), "g1", "Match night", null, null, null, new Date(1000));
        Activity chat = open(new Intent(app, ChatActivity.class).putExtra("chatId", 1));
        assertTrue(chat.findViewById(R.id.toktv_chat_editor_area).isShown());
        ((TextView) chat.findViewById(R.id.toktv_chat_message_edit)).setText("Hala Madrid");
        chat.findViewById(R.id.toktv_chat_send).performClick();
        ListView messages = (ListView) chat.findViewById(R.id.toktv_chat_message_list);
        for (int i = 0; i < 50 && messages.getCount() == 0; i++) {
            idle();
        }
        assertEquals(1, messages.getCount());

        // The send to a room never joined retries on the SDK's one chat queue; deleting the message
        // cancels it and the list empties.
        ChatManager2.deleteMessage(app, ChatManager2.getGroupChat(app, "g1", false), ChatManager2.getLastMessage(app, 1));
        for (int i = 0; i < 50 && messages.getCount() == 1; i++) {
            idle();
        }
        assertEquals(0, messages.getCount());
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

    /** Starts the activity as a device does: it keeps the orientation that BaseActivity asks for. */
    private static Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return controller.setup().visible().get();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
