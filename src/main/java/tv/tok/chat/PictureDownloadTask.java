/*
 * Downloads a chat message's picture to a .jpg file named by the current time in the directory
 * from TokTvConfig.getPicturesDir, checks that it decodes as a bitmap, and registers it with the
 * media scanner. It then records the resulting URI, size and rotation on the message's picture
 * content. A missing URL or missing storage write permission fails the message without retrying.
 * Progress moves through 5 to 95 during the download and then to 95, 96, 97 and 100, with an
 * interrupt check after each step. Any failure deletes the file; interrupts fail the message and
 * rethrow, other errors force a retry, and success calls finish.
 */
package tv.tok.chat;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import tv.tok.TokTvConfig;
import tv.tok.net.HttpClient;
import tv.tok.permission.PermissionHelper;
import tv.tok.progress.ProgressListener;
import tv.tok.util.IoUtils;
import tv.tok.util.MediaUtils;
import tv.tok.util.ResultWaiter;

class PictureDownloadTask extends MessageTask
{
  private Message.Content.PictureContent pictureContent;

  PictureDownloadTask(Context context, Chat chat, Message message) {
    super(context, chat, message);

    pictureContent = (Message.Content.PictureContent) message.getContent();
  }

  @Override
  protected void doSend(ProgressListener progressListener) throws InterruptedException {
    String imageUrl = pictureContent.getRemoteUrl();
    if (imageUrl == null) {
      retry(false);
      return;
    }

    // Writing into the pictures directory needs WRITE_EXTERNAL_STORAGE, and without it
    // retry(false) marks the message failed at once.
    if (!PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      retry(false);
      return;
    }

    File outputDir = TokTvConfig.getPicturesDir(true);

    File imageFile = new File(outputDir, System.currentTimeMillis() + ".jpg");

    // the file is kept only when it was fully downloaded and registered by the media scanner
    boolean saved = false;
    try {
      InputStream in = null;
      OutputStream out = null;
      try {
        HttpClient.RequestOptions requestOptions = new HttpClient.RequestOptions();
        requestOptions.useCache = false;
        requestOptions.useNetwork = true;

        HttpClient.Response response = HttpClient.fetchWithOptions(context, imageUrl, requestOptions);

        in = response.getStream();
        out = new FileOutputStream(imageFile);

        int length = response.getContentLength();
        int written = 0;

        byte[] buffer = new byte[1024];
        int c;

        // Each chunk reports a 0 to 100 share inside this sub-range, for example 300 of 1200 bytes
        // gives setProgress(25).
        ProgressListener subProgressListener = progressListener.subRange(5, 95);

        while ((c = in.read(buffer)) != -1) {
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

      BitmapFactory.Options opts = new BitmapFactory.Options();
      // Only the image header is decoded, which fills outWidth and outHeight without allocating
      // pixels, and a file that cannot be decoded leaves them below 1.
      opts.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opts);

      if (opts.outWidth < 1 || opts.outHeight < 1) {
        throw new Exception("downloaded picture attachment file is not a valid bitmap: " + imageUrl);
      }

      progressListener.setProgress(96);

      checkInterrupted();

      final ResultWaiter<Uri> result = new ResultWaiter<>();

      // The scan completes asynchronously: the listener fills result, and this thread blocks on
      // await until it does.
      MediaScannerConnection.scanFile(
          context,
          new String[] { imageFile.getAbsolutePath() },
          null,
          new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
              // A null URI means the scanner did not register the file, so it is turned into an
              // error.
              if (uri != null) {
                result.setResult(uri);
              } else {
                result.setError(new Exception("MediaScanner failure (returned URI is null)"));
              }
            }
          }
      );

      result.await();

      if (result.isDone() && result.isSuccess()) {
        Uri imageUri = result.getResult();
        if (imageUri != null) {
          progressListener.setProgress(97);

          checkInterrupted();

          MediaUtils.ImageInfo info = MediaUtils.readImageInfo(context, imageUri);

          pictureContent.setLocalUrl(imageUri.toString());
          // Uses MediaUtils' values for the scanned URI and falls back to the decoded bounds and a
          // rotation of 0 when readImageInfo returns null.
          pictureContent.setLocalWidth(info != null ? info.width : opts.outWidth);
          pictureContent.setLocalHeight(info != null ? info.height : opts.outHeight);
          pictureContent.setLocalRotation(info != null ? info.rotation : 0);
        } else {
          throw new Exception("MediaScanner unknown failure");
        }
      } else {
        Exception ex = result.getError();
        // An error set by the listener is rethrown as is, and otherwise a generic failure is
        // raised.
        if (ex != null) {
          throw ex;
        } else {
          throw new Exception("MediaScanner unknown failure");
        }
      }

      progressListener.setProgress(100);

      checkInterrupted();

      saved = true;
    } catch (InterruptedException ex) {
      // The interrupt fails the message through retry(false) and is rethrown so the queue worker
      // can run the cancel callbacks.
      retry(false);
      throw ex;
    } catch (Exception ex) {
      Log.e(TokTvConfig.chatLogTag, "Unable to download and save picture attachment", ex);
      retry(true);
      return;
    } finally {
      // This runs on every exit that did not reach saved = true, including an interrupt after the
      // scan succeeded.
      if (!saved) {
        imageFile.delete();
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
