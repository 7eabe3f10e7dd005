/*
 * Renders a picture attachment in a chat bubble with transfer controls, and opens the picture or
 * its link once the image has loaded. refreshContent works out the display size from local or
 * remote dimensions, maps the message status and direction onto an AttachmentStatus, and gives
 * ChatPictureView the local URI together with the thumbnail data. setAttachmentStatus registers a
 * ProgressRegistry listener for every state except OK, and unbind resets the state so a reused
 * cell starts fresh. Retrying an upload or download first asks for storage permission, then checks
 * again that the state has not changed before calling ChatManager2.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.R;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.Message;
import tv.tok.permission.PermissionHelper;
import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;
import tv.tok.ui.web.WebActivity;
import tv.tok.util.ActivityLauncher;
import tv.tok.view.CircularProgressBar;

@SuppressLint("ViewConstructor")
class ChatCell_Picture extends ChatCell {
    /**
     * OK means the picture is ready; SENDING/RECEIVING show a cancel control over a progress ring;
     * CAN_SEND/CAN_RECEIVE show a retry control after a failed transfer.
     */
    private enum AttachmentStatus { OK, RECEIVING, SENDING, CAN_RECEIVE, CAN_SEND }

    private ChatPictureView pictureView;
    private CircularProgressBar progressBar;
    private View cancelView;
    private View uploadView;
    private View downloadView;
    /**
     * Exists only for outgoing cells, so refreshContent checks it for null.
     */
    private TextView errorView;

    // State
    private AttachmentStatus status;

    private ProgressListener progressListener = new ProgressListener() {
        @Override
        protected void onProgress(final int progress) {
            // View.post moves progress updates that may come from another thread onto the UI
            // thread.
            ChatCell_Picture.this.post(new Runnable() { @Override public void run() { progressBar.setProgress(progress); } });
        }
    };

    public ChatCell_Picture(Activity activity, Message.Direction direction, boolean fromGroupChat) {
        super(activity, direction, fromGroupChat);
    }

    @Override
    protected void buildBody(LinearLayout layout) {
        View view = LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_picture, this, false);
        pictureView = (ChatPictureView) view.findViewById(R.id.toktv_chat_cell_picture_pv);
        progressBar = (CircularProgressBar) view.findViewById(R.id.toktv_chat_attachment_progress);
        cancelView = view.findViewById(R.id.toktv_chat_attachment_cancel);
        uploadView = view.findViewById(R.id.toktv_chat_attachment_upload);
        downloadView = view.findViewById(R.id.toktv_chat_attachment_download);

        // Incoming pictures align to the start edge and outgoing ones to the end edge, with an
        // error line added under outgoing ones.
        if (direction == Message.Direction.IN) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
            p.gravity = Gravity.START;
            layout.addView(view, p);
        } else if (direction == Message.Direction.OUT) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
            p.gravity = Gravity.END;
            layout.addView(view, p);

            errorView = (TextView) LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            LinearLayout.LayoutParams err_p = (LinearLayout.LayoutParams) errorView.getLayoutParams();
            err_p.gravity = Gravity.END;
            layout.addView(errorView, err_p);
        }
        cancelView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onCancelClicked(); } });
        uploadView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onUploadClicked(); } });
        downloadView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onDownloadClicked(); } });
    }

    /**
     * Copies the long-press listener to the picture and to the transfer controls, because they
     * would otherwise take the touch themselves.
     */
    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        pictureView.setOnLongClickListener(listener);
        cancelView.setOnLongClickListener(listener);
        downloadView.setOnLongClickListener(listener);
        uploadView.setOnLongClickListener(listener);
    }

    @Override
    protected void refreshContent() {
        final Message.Status msgStatus = message.getStatus();
        final Message.Content.PictureContent content = (Message.Content.PictureContent) message.getContent();
        final String linkUrl = content.getLinkUrl();
        Uri localUri = null;
        if (content.getLocalUrl() != null) {
            // A local URL that cannot be parsed leaves localUri null instead of breaking the
            // refresh.
            try {
                localUri = Uri.parse(content.getLocalUrl());
            } catch (Exception ignore) {}
        }

        int width, height, rotation = 0;
        // Local dimensions come first because they carry a rotation; remote dimensions are used
        // with rotation 0; if neither pair is known, both are set to 0 so the fallback below
        // applies.
        if (content.getLocalWidth() != null && content.getLocalHeight() != null) {
            width = content.getLocalWidth();
            height = content.getLocalHeight();
            rotation = content.getLocalRotation() != null ? content.getLocalRotation() : 0;
        } else if (content.getRemoteWidth() != null && content.getRemoteHeight() != null) {
            width = content.getRemoteWidth();
            height = content.getRemoteHeight();
        } else {
            width = height = 0;
        }
        // Any missing size, or a rotation that is not a multiple of 90, falls back to the maximum
        // picture box with no rotation. For example, 1080x1920 at 90 is kept, while the same size
        // at 45 becomes the max-width by max-height box at rotation 0.
        if (width < 1 || height < 1 || rotation % 90 != 0) {
            width = Math.round(activity.getResources().getDimension(R.dimen.toktv_chat_picture_max_width));
            height = Math.round(activity.getResources().getDimension(R.dimen.toktv_chat_picture_max_height));
            rotation = 0;
        }

        // The old load listener is detached first so a late callback from a previous image cannot
        // install a click handler during this refresh.
        pictureView.setListener(null);
        progressBar.setProgress(0.0f);
        if (msgStatus == Message.Status.WIP) {
            if (direction == Message.Direction.OUT) {
                setAttachmentStatus(AttachmentStatus.SENDING);
            } else if (direction == Message.Direction.IN) {
                setAttachmentStatus(AttachmentStatus.RECEIVING);
            }
        } else if (msgStatus == Message.Status.ERROR) {
            if (direction == Message.Direction.OUT) {
                setAttachmentStatus(AttachmentStatus.CAN_SEND);
            } else if (direction == Message.Direction.IN) {
                setAttachmentStatus(AttachmentStatus.CAN_RECEIVE);
            }
        } else {
            setAttachmentStatus(AttachmentStatus.OK);
        }

        // Copied to a final local because localUri is reassigned inside the try block, and the
        // anonymous listener can only capture a final or effectively final variable.
        final Uri clickUri = localUri;
        pictureView.setListener(new ChatPictureView.Listener() {
            @Override
            public void onLoaded() {
                // The tap action is installed only after the image has loaded; a link URL, if
                // present, takes priority over opening the local file.
                pictureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (linkUrl == null) {
                            openInGallery(clickUri);
                        } else {
                            openLink(linkUrl);
                        }
                    }
                });
            }

            @Override
            public void onFailed() {
            }
        });
        // The thumbnail data is passed along with the local URI, and width, height and rotation
        // size the view before the full image arrives.
        pictureView.setImage(localUri, width, height, rotation, content.getThumbnailData());

        if (errorView != null) {
            if (msgStatus == Message.Status.ERROR && direction == Message.Direction.OUT) {
                errorView.setText(R.string.toktv_chat_status_error);
                errorView.setVisibility(View.VISIBLE);
                // On a failed send, tapping the cell retries it; otherwise the cell-level tap is
                // cleared so a recycled cell does not keep it.
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatManager2.resendMessage(activity, chat, message);
                    }
                });
            } else {
                errorView.setText("");
                errorView.setVisibility(View.GONE);
                setOnClickListener(null);
            }
        }
    }

    /**
     * Resetting status to null makes the next bind go through a full transition, because
     * setAttachmentStatus would otherwise skip an unchanged status.
     */
    @Override
    protected void unbind() {
        status = null;
        unregisterProgressListener();
    }

    private void openInGallery(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.toktv_chat_attachment_gallery));
        // The chooser starts only if some app can handle the plain image view intent; otherwise
        // the tap does nothing.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(chooser);
        }
    }

    private void openLink(String linkUrl) {
        // WebActivity receives the link plus analytics category, action and label extras for the
        // page-loaded and page-failed events.
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra("url", linkUrl);
        intent.putExtra("analytics_category", "ImageLink");
        intent.putExtra("analytics_action_loaded", "PageLoaded");
        intent.putExtra("analytics_action_failed", "PageFailed");
        intent.putExtra("analytics_label", linkUrl);
        ActivityLauncher.launch(activity, intent);
    }

    private void setAttachmentStatus(AttachmentStatus newStatus) {
        // An unchanged status is ignored so the progress listener is not registered twice.
        if (newStatus == status) return;

        status = newStatus;
        // OK hides the progress ring entirely and stops listening; every other state shows the
        // ring from zero and listens under the "cm-" plus message id key.
        if (status == AttachmentStatus.OK) {
            unregisterProgressListener();
            progressBar.setVisibility(View.GONE);
            showOnly(null);
        } else if (status == AttachmentStatus.SENDING || status == AttachmentStatus.RECEIVING) {
            registerProgressListener();
            progressBar.setProgress(0.0f);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(cancelView);
        } else if (status == AttachmentStatus.CAN_SEND) {
            registerProgressListener();
            progressBar.setProgress(0.0f);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(uploadView);
        } else if (status == AttachmentStatus.CAN_RECEIVE) {
            registerProgressListener();
            progressBar.setProgress(0.0f);
            progressBar.setVisibility(View.VISIBLE);
            showOnly(downloadView);
        }
    }

    private void registerProgressListener() {
        if (message != null) {
            ProgressRegistry.addListener("cm-" + message.getId(), progressListener);
        }
    }

    private void unregisterProgressListener() {
        if (message != null) {
            ProgressRegistry.removeListener("cm-" + message.getId(), progressListener);
        }
    }

    /**
     * Null hides all three controls.
     */
    private void showOnly(View view) {
        cancelView.setVisibility(cancelView == view ? VISIBLE : GONE);
        uploadView.setVisibility(uploadView == view ? VISIBLE : GONE);
        downloadView.setVisibility(downloadView == view ? VISIBLE : GONE);
    }

    /**
     * Cancelling an upload deletes the message, while cancelling a download marks it failed; the
     * control is hidden at once instead of waiting for a refresh.
     */
    private void onCancelClicked() {
        if (status == AttachmentStatus.SENDING) {
            progressBar.setProgress(0.0f);
            cancelView.setVisibility(GONE);
            ChatManager2.deleteMessage(activity, chat, message);
        } else if (status == AttachmentStatus.RECEIVING) {
            progressBar.setProgress(0.0f);
            cancelView.setVisibility(GONE);
            ChatManager2.failMessage(activity, message);
        }
    }

    private void onUploadClicked() {
        if (status == AttachmentStatus.CAN_SEND) {
            // The permission result arrives later, after a dialog the user may take time over, so
            // onGranted checks again that the cell is still in CAN_SEND before resending. A denial
            // leaves the upload control visible.
            PermissionHelper.requestStorage(activity, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (status != AttachmentStatus.CAN_SEND) {
                        return;
                    }
                    progressBar.setProgress(0.0f);
                    uploadView.setVisibility(GONE);
                    ChatManager2.resendMessage(activity, chat, message);
                }

                @Override
                public void onDenied() {
                }
            });
        }
    }

    private void onDownloadClicked() {
        if (status == AttachmentStatus.CAN_RECEIVE) {
            // As with upload, the status is checked again once permission is granted, because the
            // cell may have been refreshed or unbound while the request was pending; a denial
            // changes nothing.
            PermissionHelper.requestStorage(activity, new PermissionHelper.PermissionCallback() {
                @Override
                public void onGranted() {
                    if (status != AttachmentStatus.CAN_RECEIVE) {
                        return;
                    }
                    progressBar.setProgress(0.0f);
                    downloadView.setVisibility(GONE);
                    ChatManager2.downloadIncomingMedia(activity, chat, message);
                }

                @Override
                public void onDenied() {
                }
            });
        }
    }
}
