/*
 * Shows a sound attachment in a chat message: it downloads an icon and then the sound through
 * SoundCache, drives one progress bar across both downloads, and once the sound file is cached,
 * wires play and stop buttons to SoundPlayer. Each binding is identified by a key hashed from the
 * two URLs; the callbacks compare their captured key with currentKey under the shared lock and
 * drop any result for a binding that reset() or a new bind() has replaced. A failed download shows
 * a retry button. Attaching and detaching the view re-adds and removes the playback listener.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import tv.tok.R;
import tv.tok.audio.SoundCache;
import tv.tok.audio.SoundPlayer;
import tv.tok.progress.ProgressListener;
import tv.tok.util.HashUtils;
import tv.tok.view.CircularProgressBar;

/**
 * This class displays the content of a chat message that is a sound.
 */
public class ChatSoundView extends FrameLayout {
    /**
     * Guards currentKey, cachedPath and playbackListener, which bind() and reset() share with the
     * SoundCache, progress and playback callbacks.
     */
    private final Object lock = new Object();
    private CircularProgressBar progressBar;
    private ImageView iconView;
    private ImageView downloadButton;
    private ImageView playButton;
    private ImageView stopButton;
    /**
     * Null when nothing is bound; otherwise it names the binding whose callbacks may still update
     * the views.
     */
    private String currentKey;
    /**
     * Set only after the sound download succeeds; the play button and the listener registration
     * both use it.
     */
    private String cachedPath;
    /**
     * Kept in a field so the same instance can be removed and re-added on detach and attach.
     */
    private SoundPlayer.PlaybackListener playbackListener;

    public ChatSoundView(Context context) {
        super(context);
        initViews(context, null);
    }

    public ChatSoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public ChatSoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.toktv_view_chat_sound, this, true);
        progressBar = (CircularProgressBar)findViewById(R.id.toktv_chat_attachment_sound_progress);
        iconView = (ImageView)findViewById(R.id.toktv_chat_attachment_sound_icon);
        downloadButton = (ImageView)findViewById(R.id.toktv_chat_attachment_sound_download);
        playButton = (ImageView)findViewById(R.id.toktv_chat_attachment_sound_play);
        stopButton = (ImageView)findViewById(R.id.toktv_chat_attachment_sound_stop);
        // Without the attribute, the buttons and the progress bar are tinted black.
        int foregroundColor = Color.BLACK;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvChatSound);
            if (a.hasValue(R.styleable.TokTvChatSound_toktvForegroundColor)) {
                foregroundColor = a.getColor(R.styleable.TokTvChatSound_toktvForegroundColor, Color.BLACK);
            }
            a.recycle();
        }
        setForegroundColor(foregroundColor);
        // Starts the view in its empty state: progress at 0, no icon, and every button hidden with
        // no click handler.
        reset();
    }

    public void setForegroundColor(int color) {
        progressBar.setBorderColor(color);
        progressBar.setProgressColor(color);
        // MULTIPLY multiplies each channel, so white pixels of the button images take on the given
        // color and black pixels stay black.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        downloadButton.setColorFilter(filter);
        playButton.setColorFilter(filter);
        stopButton.setColorFilter(filter);
    }

    public void bind(final String iconUrl, final String soundUrl) {
        synchronized (lock) {
            // The same icon and sound URLs always give the same key, so binding the same message
            // again can be recognised.
            final String key = HashUtils.hash(iconUrl + "-" + soundUrl);
            if (currentKey != null) {
                // Rebinding the same pair keeps the running download or the ready buttons instead
                // of starting over.
                if (key.equals(currentKey)) {
                    return;
                } else {
                    reset();
                }
            }
            currentKey = key;
            startDownload(key, iconUrl, soundUrl);
        }
    }

    public void reset() {
        synchronized (lock) {
            // The listener is unregistered only when both fields are set, which happens only after
            // a successful download.
            if (cachedPath != null) {
                if (playbackListener != null) {
                    SoundPlayer.removeListener(4, cachedPath, playbackListener);
                    cachedPath = null;
                    playbackListener = null;
                }
            }
            // Clearing the key makes every pending callback of the old binding fail its key check
            // and change nothing.
            currentKey = null;
            progressBar.setProgress(0.0f);
            iconView.setImageBitmap(null);
            downloadButton.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);
            downloadButton.setOnClickListener(null);
            playButton.setOnClickListener(null);
            stopButton.setOnClickListener(null);
        }
    }

    private void startDownload(final String key, final String iconUrl, final String soundUrl) {
        synchronized (lock) {
            final ProgressListener progress = new ProgressListener() {
                @Override
                protected void onProgress(final int percentage) {
                    // Progress is applied on the UI thread, and the key check there stops an old
                    // download from moving the bar of a newer binding.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                if (key.equals(currentKey)) {
                                    progressBar.setProgress(percentage);
                                }
                            }
                        }
                    });
                }
            };
            // The icon download is given subRange(0, 33) of the shared listener, and the sound
            // download subRange(33, 100).
            SoundCache.loadWithProgress(
                getContext(), iconUrl,
                new SoundCache.Callback() {
                    @Override
                    public void onLoaded(File file) {
                        synchronized (lock) {
                            if (key.equals(currentKey)) {
                                iconView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                                // The sound is requested only after the icon loads and only while
                                // this binding is still current.
                                SoundCache.loadWithProgress(
                                    getContext(), soundUrl,
                                    new SoundCache.Callback() {
                                        @Override
                                        public void onLoaded(File file) {
                                            synchronized (lock) {
                                                if (key.equals(currentKey)) {
                                                    onDownloaded(key, file);
                                                }
                                            }
                                        }
                                        @Override
                                        public void onFailure() {
                                            // A failed sound download leads to the same retry
                                            // button as a failed icon download; showDownloadButton
                                            // does its own key check.
                                            showDownloadButton(key, iconUrl, soundUrl);
                                        }
                                    },
                                    progress.subRange(33, 100));
                            }
                        }
                    }
                    @Override
                    public void onFailure() {
                        showDownloadButton(key, iconUrl, soundUrl);
                    }
                },
                progress.subRange(0, 33));
        }
    }

    private void onDownloaded(final String key, final File file) {
        synchronized (lock) {
            if (key.equals(currentKey)) {
                // From here on, reset() and the attach and detach handlers treat the sound as
                // ready.
                cachedPath = file.getAbsolutePath();
                playbackListener = new SoundPlayer.PlaybackListener() {
                    @Override
                    public void onPlayStateChanged(boolean isPlaying) {
                        synchronized (lock) {
                            if (key.equals(currentKey)) {
                                if (isPlaying) {
                                    playButton.setVisibility(View.INVISIBLE);
                                    stopButton.setVisibility(View.VISIBLE);
                                } else {
                                    playButton.setVisibility(View.VISIBLE);
                                    stopButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                };
                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The play button is hidden at once; playbackListener shows the correct
                        // button when the play state changes.
                        playButton.setVisibility(View.INVISIBLE);
                        Context context = getContext();
                        int volume = SoundPlayer.getVolume(context, 4);
                        // With the volume at 0 or below, a toast is shown, but playback still
                        // starts.
                        if (volume <= 0) {
                            Toast.makeText(context, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
                        }
                        SoundPlayer.playFile(context, 4, cachedPath);
                    }
                });
                stopButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopButton.setVisibility(View.INVISIBLE);
                        SoundPlayer.stopPlayback(4);
                    }
                });
                // Registering here lets onPlayStateChanged switch the play and stop buttons for
                // this file.
                SoundPlayer.addListener(4, cachedPath, playbackListener);
            }
        }
    }

    private void showDownloadButton(final String key, final String iconUrl, final String soundUrl) {
        synchronized (lock) {
            // A failure from a binding that has been replaced leaves the current views untouched.
            if (key.equals(currentKey)) {
                iconView.setImageBitmap(null);
                progressBar.setProgress(0.0f);
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadButton.setVisibility(View.INVISIBLE);
                        // The handler is removed before the retry so a second tap cannot start a
                        // second download for the same key.
                        downloadButton.setOnClickListener(null);
                        startDownload(key, iconUrl, soundUrl);
                    }
                });
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (lock) {
            if (cachedPath != null) {
                if (playbackListener != null) {
                    // Restores the registration that onDetachedFromWindow removed, so the buttons
                    // follow playback again.
                    SoundPlayer.addListener(4, cachedPath, playbackListener);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (lock) {
            if (cachedPath != null) {
                if (playbackListener != null) {
                    // Only the registration is removed; cachedPath and playbackListener are kept
                    // so a later attach can add it back.
                    SoundPlayer.removeListener(4, cachedPath, playbackListener);
                }
            }
        }
    }
}
