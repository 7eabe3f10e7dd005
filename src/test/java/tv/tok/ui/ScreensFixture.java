package tv.tok.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jxmpp.util.XmppStringUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.tok.R;
import tv.tok.TokTvConfig;
import tv.tok.TokTvContentProvider;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatManager2;
import tv.tok.recent.RecentListManager;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.AcceptingFriend;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.extroster.ExtRosterCapability;
import tv.tok.xmpp.loginmessage.ClientInfoRequest;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;

/** What the tests of the SDK's screens share: the SDK started as its start does, users signed in to the XMPP stand-in (stubs/start.sh), screens opened as a device opens them. */
public abstract class ScreensFixture {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected TokTvClient client;

    protected XMPPTCPConnection other;

    /** The screens the test opened, closed after it: the users they show are the next tests' too. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void startTheSdk() {
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        TokTvConfig.appContext = app;
        RecentListManager.init(app);  // as TokTv.onApplicationCreate does
        UserManager.initPictureCache(app);
        client = new TokTvClient(app);
        TokTvClient.setInstance(client);
    }

    protected EmailRegistrationResult register(String name) throws Exception {
        final EmailRegistrationResult[] account = {null};
        client.registerWithEmail(UUID.randomUUID() + "@example.com", name, null, new TokTvClient.Callback<EmailRegistrationResult, RegistrationEmailException>() {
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
        return account[0];
    }

    protected void signIn() throws Exception {
        EmailRegistrationResult account = register("Ann");
        Session.login(app, new Account(TokTvClient.decodeJid(XmppStringUtils.parseLocalpart(account.getJid())), account.getPassword(), "email", true, true), null);
        for (int i = 0; i < 100 && !Session.isLoggedIn(); i++) {
            idle();
        }
        assertTrue(Session.isLoggedIn());
    }

    /** Another user of the SDK on a device that chats and takes calls, signed in to the XMPP stand-in, who takes every friend request; his JID. */
    protected String otherUser(String name) throws Exception {
        EmailRegistrationResult account = register(name);
        other = AcceptingFriend.connect(app, account);
        other.createPacketCollectorAndSend(new ClientInfoRequest(Arrays.asList(ExtRosterCapability.CHAT, ExtRosterCapability.TALK, ExtRosterCapability.TALK_WEBRTC), null)).nextResultOrThrow();
        return account.getJid();
    }

    /** The hub on its Friends tab, signed in with one friend, Bobby. */
    protected Activity friendsTabWithAFriend() throws Exception {
        signInWithAFriend();
        return open(new Intent(app, MainActivity.class).putExtra("section", "friends"));
    }

    /** Signs in with one friend, Bobby, online and able to chat; returns him. */
    protected User signInWithAFriend() throws Exception {
        String bobby = otherUser("Bobby");
        signIn();
        User user = UserManager.getUserByJid(app, bobby);
        client.sendFriendRequest(user, null);
        for (int i = 0; i < 300 && !(User.FriendStatus.BOTH.equals(user.getFriendStatus()) && user.isOnline()); i++) {
            idle();
        }
        assertTrue(User.FriendStatus.BOTH.equals(user.getFriendStatus()) && user.isOnline());
        return user;
    }

    /** Saves a nickname as the user does on the Me tab; returns the hub. */
    protected Activity saveANicknameOnTheMeTab() throws Exception {
        Activity hub = open(new Intent(app, MainActivity.class).putExtra("section", "me"));
        String nickname = "ann" + System.nanoTime();
        ((TextView) hub.findViewById(R.id.toktv_nickname)).setText(nickname);
        shadowOf(hub).clickMenuItem(1000);  // save
        for (int i = 0; i < 100 && !nickname.equals(Session.getCurrentUser().getNickname()); i++) {
            idle();
        }
        assertEquals(nickname, Session.getCurrentUser().getNickname());
        return hub;
    }

    /** A group "Match night" the signed-in user has just created. */
    protected Chat newGroup() throws Exception {
        final Chat[] created = {null};
        ChatManager2.createGroupChat(app, Session.getCurrentUser(), "Match night", new ChatManager2.Callback<Chat>() {
            public void onSuccess(Chat chat) {
                created[0] = chat;
            }

            public void onError(Exception error) {
                throw new AssertionError(error);
            }
        });
        for (int i = 0; i < 100 && created[0] == null; i++) {
            idle();
        }
        return created[0];
    }

    @After
    public void signOut() {
        for (ActivityController<? extends Activity> screen : opened) {
            screen.pause().stop().destroy();
        }
        opened.clear();
        if (other != null) {
            other.disconnect();
        }
        Session.logout(app);
        // the count of notified messages outlives the test in the shared sandbox
        SystemNotification.onNotificationDeleted(new Intent().putExtra("notificationType", SystemNotification.Type.MESSAGE.ordinal()));
    }

    /** The list of the screen, laid out, once it shows that many rows. */
    protected static RecyclerView rows(Activity activity, int count) throws InterruptedException {
        return rows(activity.getWindow().getDecorView(), count);
    }

    protected static RecyclerView rows(View screen, int count) throws InterruptedException {
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() != count); i++) {
            idle();
            list = (RecyclerView) screen.findViewById(R.id.toktv_list);
            if (list != null) {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
            }
        }
        assertEquals(count, list.getChildCount());
        return list;
    }

    /** The texts of a row, in order, each quoted. */
    protected static String texts(View view) {
        if (view instanceof TextView) {
            return "'" + ((TextView) view).getText() + "'";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
    /** Starts the activity as a device does: it keeps the orientation that BaseActivity asks for. */
    protected static Activity open(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        opened.add(controller);
        return controller.setup().visible().get();
    }

    protected static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}
