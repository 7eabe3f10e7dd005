/*
 * Sends a chat message's audio by uploading the local file when no remote URL exists yet, storing
 * the URL, then asking the XMPP client to send an audio message and blocking until its callback
 * answers. doSend attaches this task to the TokTvClient singleton for the whole send and detaches
 * it in a finally block. On success, onboarding actions and analytics are logged and finish is
 * called, and onSuccess then stamps the current time. On failure, analytics are recorded with
 * value 0 and a forced retry follows. An interrupt resets progress and propagates.
 */
package tv.tok.chat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.onboarding.ActionLogger;
import tv.tok.progress.ProgressListener;
import tv.tok.user.User;
import tv.tok.util.IoUtils;
import tv.tok.util.ResultWaiter;
import tv.tok.xmpp.TokTvClient;

class AudioUploadTask extends MessageTask {
  private Message.Content.AudioContent audioContent;

  AudioUploadTask(Context context, Chat chat, Message message) {
    super(context, chat, message);

    this.audioContent = (Message.Content.AudioContent) message.getContent();
  }

  @Override
  protected void doSend(ProgressListener progressListener) throws InterruptedException {
    TokTvClient xmppClient = TokTvClient.getInstance();
    xmppClient.attach(this);
    // The finally block detaches the task even when sendAudio throws, including on interrupt.
    try {
      sendAudio(xmppClient, progressListener);
    } finally {
      xmppClient.detach(this);
    }
  }

  private void sendAudio(
      TokTvClient xmppClient,
      ProgressListener progressListener
  ) throws InterruptedException {
    boolean success;
    boolean isGroup = Chat.Type.GROUP.equals(chat.getType());

    try {
      // Once a URL is set, later retries of this same task skip the upload and only repeat the
      // XMPP send.
      if (audioContent.getRemoteUrl() == null) {
        File audioFile = new File(audioContent.getLocalPath());
        FileInputStream audioInputStream = null;
        try {
          audioInputStream = new FileInputStream(audioFile);

          progressListener.setProgress(1);

          String remoteUrl = AttachmentUploader.upload(
              audioInputStream,
              audioFile.length(),
              audioFile.getName(),
              audioContent.getType(),
              progressListener.subRange(1, 95)
          );

          audioContent.setRemoteUrl(remoteUrl);
        } finally {
          IoUtils.closeQuietly(audioInputStream);
        }

        // Saved before the XMPP send, so the stored message keeps its URL even if the send then
        // fails.
        ChatManager2.updateMessageContent(context, message);
      }

      progressListener.setProgress(95);

      // The callback fires on another thread, and this waiter is what sendAudio blocks on until a
      // result or an error arrives.
      final ResultWaiter<Void> xmppResult = new ResultWaiter<>();

      String userOrGroupId = isGroup ? chat.getGroupId() : chat.getUser().getJid();

      xmppClient.sendAudioMessage(
          message.getPid(),
          userOrGroupId,
          isGroup,
          audioContent.getRemoteUrl(),
          "audio/mp4",
          audioContent.getDuration(),
          new TokTvClient.Callback() {
            @Override
            public void onError(Object error) {
              fail((Exception) error);
            }

            @Override
            public void onSuccess(Object result) {
              succeed((Void) result);
            }

            // These helpers only forward the callback outcome into xmppResult.
            public void succeed(Void result) {
              xmppResult.setResult(result);
            }

            public void fail(Exception exception) {
              xmppResult.setError(exception);
            }
          }
      );

      xmppResult.await();

      // A waiter that ends without a result, or with an error, counts as a failed send, and that
      // error becomes the exception's cause.
      if (!xmppResult.isDone() || !xmppResult.isSuccess()) {
        throw new Exception("Unable to send audio attachment", xmppResult.getError());
      } else {
        progressListener.setProgress(100);
        success = true;
      }
    } catch (InterruptedException ex) {
      // Progress is reset and the interrupt is rethrown with no retry, so onFailure is not called
      // on this path.
      progressListener.setProgress(0);
      throw ex;
    } catch (Exception ex) {
      Log.e(TokTvConfig.chatLogTag, "Unable to upload audio attachment", ex);
      success = false;
    }

    // botId is set only for one-to-one chats whose user is a bot, and it decides which action and
    // which extra analytics event are logged.
    String botId = null;

    if (!isGroup) {
      User user = chat.getUser();
      if (user.isBot()) {
        botId = user.getJid();
      }
    }

    if (success) {
      if (botId != null) {
        ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT_TO_BOT);
        Analytics.track(context, "Bot", "Message", botId, 1L);
      } else {
        ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT);
      }
      // The final argument is 1 here and 0 on the failure path, so the PTT event records the
      // outcome.
      Analytics.track(context, "Social", "Message", "PTT", 1L);

      finish();
    } else {
      if (botId != null) {
        Analytics.track(context, "Bot", "Message", botId, 1L);
      }
      Analytics.track(context, "Social", "Message", "PTT", 0L);

      retry(true);
    }
  }

  @Override
  protected void onSuccess() {
    message.setStatus(Message.Status.OK);
    message.setTimestamp(new Date());
    ChatManager2.updateMessageStatusTs(context, message);
  }

  @Override
  protected void onFailure() {
    message.setStatus(Message.Status.ERROR);
    ChatManager2.updateMessageStatus(context, message);
  }
}
