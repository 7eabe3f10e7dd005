package tv.tok.ui.main.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import tv.tok.BaseActivity;
import tv.tok.R;
import tv.tok.TokTvContentProvider;
import tv.tok.chat.ChatManager2;
import tv.tok.sysnotification.SystemNotification;
import tv.tok.ui.chat.ChatActivity;
import tv.tok.ui.main.MainActivity;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

/**
 * The chat list: the chats of the database, newest first, with their names and unread counts; a
 * tap opens the chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatsFragmentTest {

    @Test
    public void listsTheChatsAndOpensTheTappedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TokTvContentProvider.class, app.getPackageName() + ".toktv_provider");
        TokTvClient.setInstance(new TokTvClient(app));
        User bob = UserManager.getUserByJid(app, "bob@127.0.0.1");
        ChatManager2.joinGroupChatFromInvite(app, bob, "g1", "Match night", null, null, null, new Date(1000));
        ChatManager2.receiveTextMessage(app, "m1", null, bob, new Date(), "hi", true);

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        ChatsFragment fragment = new ChatsFragment();
        fragment.setMainController(new NoNavigation());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() < 2); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            list = (RecyclerView) fragment.getView().findViewById(R.id.toktv_list);
            if (list != null) {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
            }
        }
        assertEquals(2, list.getChildCount());
        View bobRow = texts(list.getChildAt(0)).contains("'bob'") ? list.getChildAt(0) : list.getChildAt(1);
        View groupRow = bobRow == list.getChildAt(0) ? list.getChildAt(1) : list.getChildAt(0);
        assertTrue(texts(bobRow).endsWith("'1'"));
        assertTrue(texts(groupRow).startsWith("'MN''Match night'"));

        groupRow.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        // bob has not got the chat capability: his chat stays closed and a toast says so
        bobRow.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.toktv_chat_unsupported, bob.getDisplayName()), ShadowToast.getTextOfLatestToast());
        // stopping takes the list's session and chat listeners off the SDK's shared lists
        controller.pause().stop().destroy();
    }

    @After
    public void dismissTheMessageNotification() {
        // the count of notified messages outlives the test in the shared sandbox
        SystemNotification.onNotificationDeleted(new Intent().putExtra("notificationType", SystemNotification.Type.MESSAGE.ordinal()));
    }

    /** The texts of a row, in order, each quoted. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return "'" + ((TextView) view).getText() + "'";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static class NoNavigation implements MainActivity.Navigator {
        public void showTitle(String title) {}
        public void setFinishCallback(BaseActivity.BackHandler handler) {}
        public void setItems(List<BaseActivity.ActionItem> items) {}
        public void setHeaderView(View headerView) {}
        public void showBars() {}
        public void hideBars() {}
        public void postShowingFab(Runnable action) {}
        public void postHidingFab(Runnable action) {}
    }
}
