/*
 * Renders an audio attachment inside a chat bubble and keeps its transfer and playback controls in
 * step with the message state. buildBody inflates and tints the views once, then refreshContent
 * maps the message status and direction onto an AttachmentStatus. setAttachmentStatus switches
 * between listening for transfer progress in ProgressRegistry and listening for playback on
 * SoundPlayer channel 4 for the file's local path. The cell therefore holds shared state (status,
 * content) that unbind must reset before the cell is reused for another message. Button clicks
 * hand the actual work to ChatManager2 or SoundPlayer, and the cell waits to be refreshed with the
 * new state.
 */
package tv.tok.ui.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import tv.tok.R;
import tv.tok.audio.SoundPlayer;
import tv.tok.chat.ChatManager2;
import tv.tok.chat.Message;
import tv.tok.progress.ProgressListener;
import tv.tok.progress.ProgressRegistry;
import tv.tok.view.CircularProgressBar;

@SuppressLint("ViewConstructor")
class ChatCell_Audio extends ChatCell {
    /**
     * OK means the file is ready to play; SENDING/RECEIVING mean a transfer is running and can be
     * cancelled; CAN_SEND/CAN_RECEIVE mean a transfer failed and can be retried.
     */
    private enum AttachmentStatus { OK, RECEIVING, SENDING, CAN_RECEIVE, CAN_SEND }

    private View container;
    private CircularProgressBar progressBar;
    private ImageView cancelButton;
    private ImageView downloadButton;
    private ImageView uploadButton;
    private ImageView playButton;
    private ImageView stopButton;
    /**
     * Shows playback position as a fraction from 0 to 1 of the clip and is tinted with the same
     * color as the buttons.
     */
    private ChatAudioPlayerSliderView playerSlider;
    private TextView durationView;
    /**
     * Created only for outgoing cells, so it stays null for incoming ones and every use checks for
     * null.
     */
    private TextView errorView;
    // State
    private AttachmentStatus status;
    /**
     * Kept from the last refresh so the playback listener can be added and removed under the same
     * local path.
     */
    private Message.Content.AudioContent content;

    /**
     * Held in a final field so that removeListener gets the same instance that was registered
     * under the same key.
     */
    private final ProgressListener progressListener = new ProgressListener() {
        @Override
        protected void onProgress(final int progress) {
            // Progress may be reported off the UI thread; View.post queues the bar update on the
            // UI thread.
            ChatCell_Audio.this.post(new Runnable() { @Override public void run() { progressBar.setProgress(progress); } });
        }
    };

    private final SoundPlayer.PlaybackListener playerListener = new SoundPlayer.PlaybackListener() {
        @Override
        public void onPlayStateChanged(final boolean playing) {
            // The play and stop buttons are made visible only here, because showOnly(null) in the
            // OK state hides all five buttons; each state change also rewinds the slider to the
            // start.
            if (playing) {
                showOnly(stopButton);
                playerSlider.setPlaying(true);
                playerSlider.setSliderPosition(0.0f);
            } else {
                showOnly(playButton);
                playerSlider.setPlaying(false);
                playerSlider.setSliderPosition(0.0f);
            }
            playerSlider.setPlaying(playing);
        }

        @Override
        public void onProgress(final float position, final float duration) {
            // Only positions inside the clip move the slider. For example, 1500 of 3000 gives 0.5.
            // A position of 0, or any position when the duration is 0, is skipped, so there is
            // never a division by zero.
            if (position > 0 && position <= duration) {
                playerSlider.setSliderPosition(position / duration);
            }
        }
    };

    public ChatCell_Audio(Activity activity, Message.Direction direction, boolean groupChat) {
        super(activity, direction, groupChat);
    }

    @Override
    protected void buildBody(LinearLayout layout) {
        // Inflated with attachToRoot false so the LayoutParams from the XML can be read and their
        // gravity changed before adding.
        container = LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_audio, this, false);
        progressBar = (CircularProgressBar) container.findViewById(R.id.toktv_chat_attachment_audio_transfer_progress);
        cancelButton = (ImageView) container.findViewById(R.id.toktv_chat_attachment_audio_cancel);
        downloadButton = (ImageView) container.findViewById(R.id.toktv_chat_attachment_audio_download);
        uploadButton = (ImageView) container.findViewById(R.id.toktv_chat_attachment_audio_upload);
        playButton = (ImageView) container.findViewById(R.id.toktv_chat_attachment_audio_play);
        stopButton = (ImageView) container.findViewById(R.id.toktv_chat_attachment_audio_stop);
        playerSlider = (ChatAudioPlayerSliderView) container.findViewById(R.id.toktv_chat_attachment_audio_player_slider);
        durationView = (TextView) container.findViewById(R.id.toktv_chat_attachment_audio_duration);

        // Incoming bubbles align to the start edge and outgoing ones to the end edge; each
        // direction has its own foreground color for the buttons, progress ring and slider.
        if (direction == Message.Direction.IN) {
            int color = resolveColor(R.color.toktv_chat_audio_in_fg);
            applyTint(color);
            playerSlider.setSliderColor(color);

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) container.getLayoutParams();
            p.gravity = Gravity.START;
            layout.addView(container, p);
        } else if (direction == Message.Direction.OUT) {
            int color = resolveColor(R.color.toktv_chat_audio_out_fg);
            applyTint(color);
            playerSlider.setSliderColor(color);

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) container.getLayoutParams();
            p.gravity = Gravity.END;
            layout.addView(container, p);

            // The error line is placed under the outgoing bubble and only becomes visible in
            // refreshContent when sending fails.
            errorView = (TextView) LayoutInflater.from(activity).inflate(R.layout.toktv_view_chat_cell_error, this, false);
            LinearLayout.LayoutParams err_p = (LinearLayout.LayoutParams) errorView.getLayoutParams();
            err_p.gravity = Gravity.END;
            layout.addView(errorView, err_p);
        }
        durationView.setTextColor(textColor);
        playButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onPlayClicked(); } });
        stopButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onStopClicked(); } });
        cancelButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onCancelClicked(); } });
        uploadButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onUploadClicked(); } });
        downloadButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onDownloadClicked(); } });
    }

    /**
     * Clickable child views take touches for themselves, so the long-press listener is copied to
     * each of them; a long press anywhere on the cell then reaches the same handler. The slider
     * and duration text are not included.
     */
    @Override
    public void setOnLongClickListener(final OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        progressBar.setOnLongClickListener(listener);
        cancelButton.setOnLongClickListener(listener);
        downloadButton.setOnLongClickListener(listener);
        uploadButton.setOnLongClickListener(listener);
        playButton.setOnLongClickListener(listener);
        stopButton.setOnLongClickListener(listener);
    }

    @Override
    protected void refreshContent() {
        final Message.Status msgStatus = message.getStatus();
        int color = msgStatus == Message.Status.ERROR ? errorColor : bubbleColor;
        // MULTIPLY blends the bubble or error color into the background drawable instead of
        // replacing it.
        container.getBackground().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        content = (Message.Content.AudioContent) message.getContent();
        // Reset before the state change because the setAttachmentStatus shortcut may leave the bar
        // showing a previous message's progress.
        progressBar.setProgress(0.0f);

        // WIP maps to a running transfer and ERROR to a retry button, depending on direction; any
        // other status counts as OK.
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

        final long duration = content.getDuration();
        if (duration > 0) {
            // Milliseconds are rounded to whole seconds and shown as minutes:seconds. For example,
            // 65400 ms gives 65 s, shown as "01:05". Minutes are not capped, so 3700 s shows as
            // "61:40".
            int durationSeconds = (int) Math.round(duration / 1000.0);
            durationView.setVisibility(View.VISIBLE);
            durationView.setText(String.format(
                    Locale.getDefault(), "%02d:%02d", durationSeconds / 60, durationSeconds % 60));
        } else {
            durationView.setVisibility(View.GONE);
            durationView.setText("");
        }

        if (errorView != null) {
            if (msgStatus == Message.Status.ERROR && direction == Message.Direction.OUT) {
                errorView.setText(R.string.toktv_chat_status_error);
                errorView.setVisibility(View.VISIBLE);
                // Tapping the whole cell retries the send; in every other case the tap listener is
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
     * Clears the state and detaches both listeners so a recycled cell gets no events meant for its
     * previous message.
     */
    @Override
    protected void unbind() {
        status = null;
        unregisterProgressListener();
        removePlaybackListener();
    }

    /**
     * Calling again with the same status does nothing, so repeated refreshes do not register
     * listeners twice.
     */
    private void setAttachmentStatus(AttachmentStatus newStatus) {
        if (newStatus == status) return;

        status = newStatus;
        if (status == AttachmentStatus.OK) {
            progressBar.setProgress(0.0f);
            showOnly(null);
            addPlaybackListener();
        } else if (status == AttachmentStatus.SENDING || status == AttachmentStatus.RECEIVING) {
            removePlaybackListener();
            registerProgressListener();
            progressBar.setProgress(0.0f);
            showOnly(cancelButton);
        } else if (status == AttachmentStatus.CAN_SEND) {
            removePlaybackListener();
            registerProgressListener();
            progressBar.setProgress(0.0f);
            showOnly(uploadButton);
        } else if (status == AttachmentStatus.CAN_RECEIVE) {
            removePlaybackListener();
            registerProgressListener();
            progressBar.setProgress(0.0f);
            showOnly(downloadButton);
        }
    }

    private void registerProgressListener() {
        if (message != null) {
            // The key "cm-" plus the message id must be identical in registerProgressListener and
            // unregisterProgressListener, or the listener would never be detached.
            ProgressRegistry.addListener("cm-" + message.getId(), progressListener);
        }
    }

    private void unregisterProgressListener() {
        if (message != null) {
            ProgressRegistry.removeListener("cm-" + message.getId(), progressListener);
        }
    }

    private void addPlaybackListener() {
        if (content != null) {
            // Channel 4 is the same channel that onPlayClicked and onStopClicked use, so this
            // listener hears playback started from this cell.
            SoundPlayer.addListener(4, content.getLocalPath(), playerListener);
        }
    }

    private void removePlaybackListener() {
        if (content != null) {
            SoundPlayer.removeListener(4, content.getLocalPath(), playerListener);
        }
    }

    /**
     * Passing null hides every control.
     */
    private void showOnly(View view) {
        cancelButton.setVisibility(cancelButton == view ? VISIBLE : GONE);
        uploadButton.setVisibility(uploadButton == view ? VISIBLE : GONE);
        downloadButton.setVisibility(downloadButton == view ? VISIBLE : GONE);
        playButton.setVisibility(playButton == view ? VISIBLE : GONE);
        stopButton.setVisibility(stopButton == view ? VISIBLE : GONE);
    }

    private void onPlayClicked() {
        if (content != null && content.getLocalPath() != null) {
            // A silent stream only triggers a short warning; playback still starts.
            if (SoundPlayer.getVolume(activity, 4) <= 0) {
                Toast.makeText(activity, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
            }
            SoundPlayer.playFile(activity, 4, content.getLocalPath());
        }
    }

    private void onStopClicked() {
        if (content != null && content.getLocalPath() != null) {
            SoundPlayer.stopPlayback(4);
        }
    }

    private void onCancelClicked() {
        // Cancelling an upload deletes the message, while cancelling a download marks it failed
        // through failMessage. Both hide the button at once instead of waiting for the next
        // refresh.
        if (status == AttachmentStatus.SENDING) {
            progressBar.setProgress(0.0f);
            cancelButton.setVisibility(GONE);
            ChatManager2.deleteMessage(activity, chat, message);
        } else if (status == AttachmentStatus.RECEIVING) {
            progressBar.setProgress(0.0f);
            cancelButton.setVisibility(GONE);
            ChatManager2.failMessage(activity, message);
        }
    }

    private void onUploadClicked() {
        if (status == AttachmentStatus.CAN_SEND) {
            progressBar.setProgress(0.0f);
            uploadButton.setVisibility(GONE);
            ChatManager2.resendMessage(activity, chat, message);
        }
    }

    private void onDownloadClicked() {
        if (status == AttachmentStatus.CAN_RECEIVE) {
            progressBar.setProgress(0.0f);
            downloadButton.setVisibility(GONE);
            ChatManager2.downloadIncomingMedia(activity, chat, message);
        }
    }

    private void applyTint(int color) {
        progressBar.setBorderColor(color);
        progressBar.setProgressColor(color);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        cancelButton.setColorFilter(filter);
        downloadButton.setColorFilter(filter);
        uploadButton.setColorFilter(filter);
        playButton.setColorFilter(filter);
        stopButton.setColorFilter(filter);
    }

    /**
     * From API 23 on, the overload that takes a theme is used, with a null theme; older versions
     * use the single-argument form.
     */
    private int resolveColor(int colorId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getResources().getColor(colorId, null)
                : getResources().getColor(colorId);
    }
}
