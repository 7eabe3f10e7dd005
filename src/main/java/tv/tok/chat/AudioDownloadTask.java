/*
 * Downloads the remote audio of a chat message into a new local file and records that file's path
 * on the message's audio content. doSend runs through MessageTask.execute and streams the HTTP
 * response to disk, reporting progress first in a 5 to 95 sub-range and then at 95 and 100. The
 * file is deleted unless every step completed. An interrupt fails the message and is rethrown, any
 * other error forces a retry, and success calls finish, whose onSuccess marks the message OK and
 * stores its status and content.
 */
package tv.tok.chat;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tv.tok.TokTvConfig;
import tv.tok.net.HttpClient;
import tv.tok.progress.ProgressListener;
import tv.tok.util.IoUtils;

class AudioDownloadTask extends MessageTask {
  /**
   * Cast once in the constructor, so this task needs a message whose content is audio or
   * construction throws ClassCastException.
   */
  private Message.Content.AudioContent audioContent;

  AudioDownloadTask(Context context, Chat chat, Message message) {
    super(context, chat, message);

    audioContent = (Message.Content.AudioContent) message.getContent();
  }

  @Override
  protected void doSend(ProgressListener progressListener) throws InterruptedException {
    String audioUrl = audioContent.getRemoteUrl();
    // With no URL there is nothing to fetch, so retry(false) calls onFailure at once instead of
    // waiting and retrying.
    if (audioUrl == null) {
      retry(false);
      return;
    }

    File audioFile = ChatAudioFiles.newAudioFile(context, chat);

    // the file is kept only when it was fully downloaded and stored
    boolean saved = false;
    try {
      InputStream in = null;
      OutputStream out = null;
      try {
        HttpClient.RequestOptions requestOptions = new HttpClient.RequestOptions();
        requestOptions.useCache = false;
        requestOptions.useNetwork = true;

        HttpClient.Response response = HttpClient.fetchWithOptions(context, audioUrl, requestOptions);

        in = response.getStream();
        out = new FileOutputStream(audioFile);

        int length = response.getContentLength();
        int written = 0;

        byte[] buffer = new byte[1024];
        int c;

        // Each chunk reports a 0 to 100 share inside this sub-range, for example 512 of 1024 bytes
        // gives setProgress(50).
        ProgressListener subProgressListener = progressListener.subRange(5, 95);

        while ((c = in.read(buffer)) != -1) {
          // Checked before each write so that a cancel from ChatTaskQueue stops the download
          // between reads.
          checkInterrupted();
          out.write(buffer, 0, c);
          written += c;

          // An unknown or zero content length skips progress updates rather than reporting a
          // meaningless ratio.
          if (length > 0) {
            subProgressListener.setProgress(Math.round((written * 100f) / length));
          }
        }
      } finally {
        IoUtils.closeQuietly(in);
        IoUtils.closeQuietly(out);
      }

      progressListener.setProgress(95);

      checkInterrupted();

      audioContent.setLocalPath(audioFile.getAbsolutePath());

      progressListener.setProgress(100);

      checkInterrupted();

      saved = true;
    } catch (InterruptedException ex) {
      // An interrupt marks the message failed through retry(false) and is rethrown so the queue
      // worker can see the cancel.
      retry(false);
      throw ex;
    } catch (Exception ex) {
      Log.e(TokTvConfig.chatLogTag, "Unable to download and save audio attachment", ex);
      retry(true);
      return;
    } finally {
      // This runs on every exit that did not reach saved = true, including the interrupt, so no
      // partial file is left behind.
      if (!saved) {
        audioFile.delete();
      }
    }

    finish();
  }

  @Override
  protected void onSuccess() {
    message.setStatus(Message.Status.OK);
    ChatManager2.updateMessageStatusContent(context, message);
  }

  @Override
  protected void onFailure() {
    message.setStatus(Message.Status.ERROR);
    ChatManager2.updateMessageStatus(context, message);
  }

  private void checkInterrupted() throws InterruptedException {
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
  }
}
