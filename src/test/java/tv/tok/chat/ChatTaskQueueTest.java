package tv.tok.chat;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import tv.tok.TokTvConfig;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

/** The chat queue's sends, as ChatManager2 queues and cancels them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatTaskQueueTest {

    @Test
    public void deletingAMessageWhileItIsSentCancelsTheSend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TokTvConfig.appContext = context;
        final CountDownLatch sending = new CountDownLatch(1);
        // a client whose server never answers, so the send waits on the queue's worker
        TokTvClient.setInstance(new TokTvClient(context) {
            @Override
            public void sendPlainMessage(String pid, String to, boolean isGroup, String text, Callback<Void, Exception> callback) {
                sending.countDown();
            }
        });
        Chat chat = ChatManager2.getPrivateChat(context, UserManager.getUserByJid(context, "bob@127.0.0.1"), true);
        ChatManager2.sendTextMessage(context, chat, "never answered");
        assertTrue(sending.await(5, TimeUnit.SECONDS));

        ChatManager2.deleteMessage(context, chat, ChatManager2.getLastMessage(context, chat.getId()));

        for (int i = 0; i < 100 && ChatManager2.getLastMessage(context, chat.getId()) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(ChatManager2.getLastMessage(context, chat.getId()));
    }
}
