/*
 * Sends one picture chat message through the shared TokTvClient. If no remote URL is stored yet,
 * it first shrinks, rotates and JPEG-encodes the local image in preparePhoto, uploads it, and
 * saves the resulting URL and size into the message. A retry after a later failure therefore skips
 * the upload. It then sends the picture message and blocks on a ResultWaiter that the client's
 * callback completes. Success calls finish() and failure calls retry(true); onSuccess and
 * onFailure write the final status back through ChatManager2.
 */
package tv.tok.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.onboarding.ActionLogger;
import tv.tok.progress.ProgressListener;
import tv.tok.user.User;
import tv.tok.util.BitmapUtils;
import tv.tok.util.ResultWaiter;
import tv.tok.xmpp.TokTvClient;

class PhotoSender extends MessageTask {

    /**
     * Cast once in the constructor, so a message whose content is not a PictureContent fails with
     * a ClassCastException when the sender is built.
     */
    private Message.Content.PictureContent content;

    PhotoSender(Context context, Chat chat, Message message) {
        super(context, chat, message);
        content = (Message.Content.PictureContent) message.getContent();
    }

    @Override
    protected void doSend(ProgressListener progressListener) throws InterruptedException {
        final TokTvClient client = TokTvClient.getInstance();
        // The client is attached for the whole send and detached in the finally block, so it is
        // released even when upload throws InterruptedException.
        client.attach(this);
        try {
            upload(client, progressListener);
        } finally {
            client.detach(this);
        }
    }

    private void upload(TokTvClient client, ProgressListener progressListener) throws InterruptedException {
        boolean success = false;

        final boolean isGroupChat = Chat.Type.GROUP.equals(chat.getType());

        try {
            // The remote URL is persisted at 55 before the message itself is sent, so a retried
            // task finds it set and goes straight to sending.
            if (null == content.getRemoteUrl()) {
                PhotoPayload payload = preparePhoto();
                progressListener.setProgress(1);
                // Upload progress is mapped into the 1 to 95 band of the overall listener, leaving
                // 95 to 100 for the message send.
                String uploadedUrl = AttachmentUploader.upload(payload.data, payload.fileName, payload.mimeType, progressListener.subRange(1, 95));
                content.setRemoteUrl(uploadedUrl);
                content.setRemoteWidth(payload.width);
                content.setRemoteHeight(payload.height);
                ChatManager2.updateMessageContent(context, message);
            }

            progressListener.setProgress(95);

            final ResultWaiter<Void> waiter = new ResultWaiter<Void>();
            final String recipient = isGroupChat ? chat.getGroupId() : chat.getUser().getUsername();
            // The asynchronous client callback is bridged into the waiter, so this thread blocks
            // at await until either onSuccess or onError fires.
            client.sendPictureMessage(message.getPid(), recipient, isGroupChat, content.getRemoteUrl(),
                    content.getRemoteWidth(), content.getRemoteHeight(), content.getThumbnailData(),
                    new TokTvClient.Callback<Void, Exception>() {
                        @Override public void onSuccess(Void result) {
                            waiter.setResult(result);
                        }

                        @Override public void onError(Exception error) {
                            waiter.setError(error);
                        }
                    });

            waiter.await();
            // A success without a stored result is also treated as a failure; the thrown exception
            // is caught below and only logged.
            if (!waiter.isSuccess() || !waiter.hasResult()) {
                throw new Exception("Unable to send picture attachment", waiter.getError());
            }

            progressListener.setProgress(100);
            success = true;
        } catch (InterruptedException t) {
            // Interruption resets progress and propagates, so it skips both the analytics and the
            // retry(true) path below.
            progressListener.setProgress(0);
            throw t;
        } catch (Exception t) {
            Log.e(TokTvConfig.chatLogTag, "Unable to upload picture attachment", t);
        }

        String chatbot = null;
        // Only one-to-one chats can have a bot partner; in group chats chatbot stays null.
        if (!isGroupChat) {
            final User user = chat.getUser();
            if (user.isBot()) {
                chatbot = user.getUsername();
            }
        }

        if (success) {
            if (null != chatbot) {
                ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT_TO_BOT);
                Analytics.track(context, "", "Message", chatbot, 1L);
            } else {
                ActionLogger.logAction(context, ActionLogger.Type.CHAT_TEXT_SENT);
            }
            Analytics.track(context, "Social", "Message", "Photo", 1L);
            finish();
        } else {
            if (null != chatbot) {
                Analytics.track(context, "", "Message", chatbot, 1L);
            }
            Analytics.track(context, "Social", "Message", "Photo", 0L);
            retry(true);
        }
    }

    @Override
    protected void onSuccess() {
        // Marks the message delivered, replaces its timestamp with the current time, and persists
        // both fields.
        message.setStatus(Message.Status.OK);
        message.setTimestamp(new Date());
        ChatManager2.updateMessageStatusTs(context, message);
    }

    @Override
    protected void onFailure() {
        // Only the status is persisted here; the timestamp is left as it was.
        message.setStatus(Message.Status.ERROR);
        ChatManager2.updateMessageStatus(context, message);
    }

    private PhotoPayload preparePhoto() throws Exception {
        final String localUrl = content.getLocalUrl();
        int srcWidth = content.getLocalWidth();
        int srcHeight = content.getLocalHeight();
        int rotation = content.getLocalRotation();
        if (rotation % 180 == 0) {
        }

        //correct sizes according to maximal image dimension
        float scale = Math.min((float) 600 / srcWidth, (float) 600 / srcHeight);
        if (scale > 1f) {
            //do not scale
        } else {
            srcWidth = Math.round(srcWidth * scale);
            srcHeight = Math.round(srcHeight * scale);
        }

        //decode downscaled bitmap
        Bitmap originalBitmap = BitmapUtils.decodeScaled(context, Uri.parse(localUrl), srcWidth, srcHeight);

        //perform transformations
        Bitmap transformedBitmap = originalBitmap;
        int dstWidth = transformedBitmap.getWidth(); //current bitmap's width
        int dstHeight = transformedBitmap.getHeight(); //current bitmap's height
        // The transform is skipped only when there is nothing to rotate and the decoded size
        // already equals the target.
        if (rotation == 0 && dstWidth == srcWidth && dstHeight == srcHeight) {
            //no need to perform any transformations
        } else {
            //calculate matrix
            Matrix matrix = new Matrix();
            //scaling required?
            if (dstWidth != srcWidth || dstHeight != srcHeight) {
                // Scales the decoded bitmap to the target size. For example, a 750x500 decode
                // against a 600x400 target gives factors of 0.8 by 0.8.
                matrix.postScale((float) srcWidth / (float) dstWidth, (float) srcHeight / (float) dstHeight);
            }
            //rotation required?
            if (rotation != 0) {
                // Rotation is appended after scaling, so it acts on the already resized image.
                matrix.postRotate(rotation);
            }
            //transform bitmap
            transformedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    matrix, true);
            //release certain bitmaps now
            if (transformedBitmap != originalBitmap) {
                originalBitmap.recycle();
            }
            // Dimensions are re-read after rotation, so a 90 degree turn of 600x400 is reported as
            // 400x600 in the payload.
            dstWidth = transformedBitmap.getWidth();
            dstHeight = transformedBitmap.getHeight();
        }

        //encode bitmap as JPEG
        final ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        // JPEG quality 80; the bitmap is recycled only after its bytes have been written to the
        // buffer.
        transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufferStream);
        bufferStream.close();
        transformedBitmap.recycle();

        //populate all final data
        PhotoPayload payload = new PhotoPayload();
        payload.data = bufferStream.toByteArray();
        payload.fileName = "attachment.jpg";
        payload.mimeType = "image/jpeg";
        payload.width = dstWidth;
        payload.height = dstHeight;
        return payload;
    }

    /**
     * Plain holder that carries the encoded bytes, the file name, the MIME type and the final
     * pixel size from preparePhoto to the upload step.
     */
    private static class PhotoPayload {
        public byte[] data;
        public String fileName;
        public String mimeType;
        public int width;
        public int height;
    }
}
