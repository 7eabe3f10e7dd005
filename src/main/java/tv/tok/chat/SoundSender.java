/*
 * Sends one sound chat message, made of a name, author, icon URL and sound URL, through the shared
 * TokTvClient. Nothing is uploaded first, and the progress listener is never updated. The client's
 * asynchronous callback is turned into a blocking wait with a ResultWaiter. The outcome then
 * drives analytics and either finish() or retry(true), and onSuccess and onFailure persist the
 * message status through ChatManager2.
 */
package tv.tok.chat;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.onboarding.ActionLogger;
import tv.tok.progress.ProgressListener;
import tv.tok.user.User;
import tv.tok.util.ResultWaiter;
import tv.tok.xmpp.TokTvClient;

class SoundSender extends MessageTask {

    /**
     * Cast in the constructor, so content of any other type fails when the sender is created
     * rather than at send time.
     */
    private Message.Content.SoundContent content;

    SoundSender(Context context, Chat chat, Message message) {
        super(context, chat, message);
        content = (Message.Content.SoundContent) message.getContent();
    }

    @Override
    protected void doSend(ProgressListener progressListener) throws InterruptedException {
        final TokTvClient client = TokTvClient.getInstance();
        // Attach and detach bracket the send, and detach runs in finally, so it also happens on
        // interruption.
        client.attach(this);
        try {
            // The progress listener is not passed on, so callers see no progress for sound
            // messages.
            upload(client);
        } finally {
            client.detach(this);
        }
    }

    private void upload(TokTvClient client) throws InterruptedException {
        boolean success = false;

        final boolean isGroupChat = Chat.Type.GROUP.equals(chat.getType());

        try {
            final ResultWaiter<Void> waiter = new ResultWaiter<Void>();
            // Group chats are addressed by group id; one-to-one chats by the partner's username.
            final String recipient = isGroupChat ? chat.getGroupId() : chat.getUser().getUsername();
            client.sendSoundMessage(message.getPid(), recipient, isGroupChat, content.getName(),
                    content.getAuthor(), content.getIconUrl(), content.getSoundUrl(),
                    new TokTvClient.Callback<Void, Exception>() {
                        @Override public void onSuccess(Void result) {
                            waiter.setResult(result);
                        }

                        @Override public void onError(Exception error) {
                            waiter.setError(error);
                        }
                    });

            // Blocks until the client calls onSuccess or onError on the waiter.
            waiter.await();
            if (waiter.isSuccess() && waiter.hasResult()) {
                success = true;
            } else {
                // Covers both an explicit error and a success with no stored result; the catch
                // below logs it and leaves success false.
                throw new Exception("Unable to send sound attachment", waiter.getError());
            }
        } catch (InterruptedException t) {
            // Interruption propagates straight out, skipping analytics and retry.
            throw t;
        } catch (Exception t) {
            Log.w(TokTvConfig.chatLogTag, "Unable to send chat text message", t);
        }

        String chatbot = null;
        if (!isGroupChat) {
            final User user = chat.getUser();
            if (user.isBot()) {
                chatbot = user.getUsername();
            }
        }

        // On success the action log tells bot and human recipients apart; on failure the bot event
        // is still tracked, but the photo-style per-type counter records 0.
        if (success) {
            if (null != chatbot) {
                ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT_TO_BOT);
                Analytics.track(context, "", "Message", chatbot, 1L);
            } else {
                ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT);
            }
            Analytics.track(context, "Social", "Message", "Sound", 1L);
            finish();
        } else {
            if (null != chatbot) {
                Analytics.track(context, "", "Message", chatbot, 1L);
            }
            Analytics.track(context, "Social", "Message", "Sound", 0L);
            retry(true);
        }
    }

    @Override
    protected void onSuccess() {
        message.setStatus(Message.Status.OK);
        // The delivery timestamp is replaced with the local time at which the send was confirmed.
        message.setTimestamp(new Date());
        ChatManager2.updateMessageStatusTs(context, message);
    }

    @Override
    protected void onFailure() {
        message.setStatus(Message.Status.ERROR);
        ChatManager2.updateMessageStatus(context, message);
    }
}
