/*
 * A custom View that records a short microphone clip into a chat audio file while drawing a live
 * bar meter of the input level, then plays the kept clip back with a progress slider. onLayout
 * moves the view from PREPARING to READY_TO_RECORD once it has a wide-enough size. startRecording
 * sets up a MediaRecorder and a 100 ms amplitude-sampling loop, and stopRecording either keeps the
 * clip for playback or clears it. performClick starts and stops playback through SoundPlayer,
 * whose listener feeds play state and progress back into the view. The status field decides what
 * onDraw paints and which public calls take effect, and amplitudeSamples is shared by the sampler
 * and both bar-drawing paths.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.tok.TokTvConfig;
import tv.tok.R;
import tv.tok.MicManager;
import tv.tok.audio.SoundPlayer;
import tv.tok.chat.Chat;
import tv.tok.chat.ChatAudioFiles;
import tv.tok.conference.ConferenceManager;

/**
 * Chat audio recording and preview component.
 */
@SuppressWarnings("deprecation")
public class ChatAudioRecorderView extends View {
    /** {@link ChatAudioRecorderView} events listener. */
    public interface RecordingListener {
        /**
         * onReadyToRecord fires only from onLayout, the first time a usable size arrives while
         * PREPARING.
         */
        void onReadyToRecord();
        void onRecordingStarted();
        void onRecordingFinished();
        /**
         * Fired when stopRecording keeps a clip shorter than two seconds from being offered, after
         * the file has been cleared.
         */
        void onRecordingDiscarded();
        void onPlaybackStarted();
        /**
         * Fired only from setPlaying(false), the player-reported stop; stopPlayback does not call
         * the listener itself.
         */
        void onPlaybackStopped();
    }

    /**
     * Lifecycle: PREPARING until laid out, READY_TO_RECORD, RECORDING, then READY_TO_PLAY and
     * PLAYING alternating; clear always returns to READY_TO_RECORD.
     */
    private enum Status {
        PREPARING,
        READY_TO_RECORD,
        RECORDING,
        READY_TO_PLAY,
        PLAYING,
    }

    /**
     * Tallest bar as a fraction of view height, e.g. a 40 px view gives bars up to 30 px.
     */
    private static final float MAX_CLIP_RECORDER_RATIO = 0.75f;
    /**
     * Slider height as a fraction of view height, e.g. 40 px gives a 32 px slider.
     */
    private static final float MIN_CLIP_PLAYER_RATIO = 0.8f;
    /**
     * Static, so one main-thread handler is shared by every instance; removeCallbacks with this
     * instance's sampleRunnable only cancels this view's sampling.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private Status status;
    private int viewWidth;
    private int viewHeight;
    private RecordingListener listener;

    private RectF bounds;
    private float cornerRadius;
    private Paint backgroundPaint;

    /**
     * One level per bar, either a 0..1 amplitude or -1 for a hollow bar; sized in onLayout and
     * overwritten on every draw.
     */
    private float[] barLevels;
    private float maxBarHeight;
    private float minBarHeight;
    private float emptyBarHeight;
    private float barWidth;
    private float barMargin;
    private RectF barRect;
    private float barRadius;
    private Paint barPaint;

    private float sliderWidth;
    private float sliderHeight;
    private float playbackProgress;
    private Paint sliderPaint;
    private RectF sliderRect;

    private Drawable playIcon;
    private Drawable stopIcon;

    /**
     * Milliseconds from SystemClock.elapsedRealtime, taken just before prepare, so the measured
     * duration includes prepare time.
     */
    private long recordingStartTime;
    private long recordingDuration;
    private File recordingFile;
    /**
     * One-shot flag: clear honours it once and then resets it to false.
     */
    private boolean preserveAudioFile;
    private MediaRecorder recorder;
    /**
     * Peak levels normalised to 0..1, one roughly every 100 ms while recording; null outside a
     * recording or kept clip.
     */
    private List<Float> amplitudeSamples;

    /**
     * Re-posted by sampleAmplitude itself, forming a loop that ends once status leaves RECORDING.
     */
    private Runnable sampleRunnable = new Runnable() {
        @Override
        public void run() {
            sampleAmplitude();
        }
    };

    /**
     * Registered with SoundPlayer only after a clip is kept, and removed again in clear.
     */
    private SoundPlayer.PlaybackListener playerListener = new SoundPlayer.PlaybackListener() {
        @Override
        public void onPlayStateChanged(boolean playing) {
            setPlaying(playing);
        }

        @Override
        public void onProgress(float progress, float total) {
            updateProgress(progress, total);
        }
    };

    public ChatAudioRecorderView(Context context) {
        super(context);
        init(context);
    }

    public ChatAudioRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatAudioRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all constructors; sizes are unknown here, so status stays PREPARING until onLayout
     * sees a valid size.
     */
    private void init(Context context) {
        //initial state
        status = Status.PREPARING;
        Resources rsrc = context.getResources();

        bounds = new RectF();
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getColorCompat(R.color.toktv_chat_audiorecorder_bg));
        backgroundPaint.setStyle(Paint.Style.FILL);

        barWidth = rsrc.getDimension(R.dimen.toktv_chat_audiorecorder_bar_width);
        barMargin = rsrc.getDimension(R.dimen.toktv_chat_audiorecorder_bar_margin);
        emptyBarHeight = rsrc.getDimension(R.dimen.toktv_chat_audiorecorder_bar_empty_height);
        minBarHeight = rsrc.getDimension(R.dimen.toktv_chat_audiorecorder_bar_sound_min_height);
        barRect = new RectF();
        barRadius = barWidth / 2;
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(getColorCompat(R.color.toktv_chat_audiorecorder_bars));
        barPaint.setStyle(Paint.Style.FILL);

        sliderWidth = rsrc.getDimension(R.dimen.toktv_chat_audiorecorder_slider_width);
        sliderRect = new RectF();
        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setColor(getColorCompat(R.color.toktv_chat_audiorecorder_slider));
        sliderPaint.setStyle(Paint.Style.FILL);
        playbackProgress = 0;

        preserveAudioFile = false;

        //consume touch events
        setClickable(true);
    }

    /**
     * Set event listener to start observe the {@link ChatAudioRecorderView} updates.
     * @param listener the listener instance.
     */
    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    /**
     * Recomputes geometry only when the bounds changed; a valid size must be non-zero and wider
     * than tall.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = right - left;
            viewHeight = bottom - top;

            if (viewWidth > 0 && viewHeight > 0 && viewWidth > viewHeight) {
                cornerRadius = viewHeight / 2f;
                bounds.set(0, 0, viewWidth, viewHeight);

                maxBarHeight = viewHeight * MAX_CLIP_RECORDER_RATIO;
                // Each rounded end of the pill takes half the height, so the bars get the width
                // minus one full height.
                float middleBarsWidth = viewWidth - 2 * (viewHeight / 2f);
                // Each bar takes its width plus a margin on both sides; e.g. 300x40 px with 4 px
                // bars and 2 px margins gives 260 / 8 = 32 bars.
                int barsCount = (int)Math.floor(middleBarsWidth / (barWidth + 2 * barMargin));
                // The array is reallocated only when the bar count changes.
                if (barLevels == null || barLevels.length != barsCount) {
                    barLevels = new float[barsCount];
                }

                sliderHeight = viewHeight * MIN_CLIP_PLAYER_RATIO;

                // Only the first valid layout announces readiness; later layouts in other states
                // leave status alone.
                if (status == Status.PREPARING) {
                    status = Status.READY_TO_RECORD;
                    if (listener != null) {
                        listener.onReadyToRecord();
                    }
                }
            } else if (status == Status.READY_TO_RECORD) {
                status = Status.PREPARING;
            }
        }
    }

    /**
     * Find out if the {@link ChatAudioRecorderView} is ready
     * to start recording.
     * @return {@code true} if the control is ready,
     * {@code false} otherwise.
     */
    public boolean isReadyToRecord() {
        return status == Status.READY_TO_RECORD;
    }

    /**
     * Stop recording or playback based on the current status.
     * If audio is being recorded, recording will be stopped.
     * If the recorded audio is being played, playback will be stopped.
     * If no action is applicable, nothing is going to happen.
     */
    public void toggle() {
        // Other states, including READY_TO_PLAY, are ignored.
        switch (status) {
            case RECORDING:
                stopRecording();
                break;
            case PLAYING:
                stopPlayback();
                break;
        }
    }

    /**
     * Start recording audio from microphone.
     * Nothing happens if the control is not ready to record
     * or a conference is in progress.
     * @param chat target chat for which the audio was recorded.
     * @throws Exception if the recorder could not be started.
     */
    public void startRecording(Chat chat) throws Exception {
        // Returns silently rather than throwing when not ready or in a conference.
        if (status != Status.READY_TO_RECORD ||
            ConferenceManager.isInConference()) {
            return;
        }

        amplitudeSamples = new ArrayList<>();

        //create audio file
        recordingFile = ChatAudioFiles.newAudioFile(getContext(), chat);

        //create and configure recorder
        recorder = new MediaRecorder();
        // Mono AAC in an MPEG-4 container at 11025 Hz and 20000 bps, matching the "audio/mp4" type
        // from getRecordingType.
        recorder.setOutputFile(recordingFile.getAbsolutePath());
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioChannels(1);
        recorder.setAudioEncodingBitRate(20000);
        recorder.setAudioSamplingRate(11025);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Capped at 30000 ms; reaching the cap triggers the info listener below, which stops the
        // recording.
        recorder.setMaxDuration(30000);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        stopRecording();
                        break;
                }
            }
        });
        // Any recorder error ends the recording; stopRecording then keeps or discards it by
        // elapsed time like a normal stop.
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                stopRecording();
            }
        });

        //start recording
        MicManager.getInstance().suspendForCall();
        recordingStartTime = SystemClock.elapsedRealtime();
        // On failure the mic is resumed, the recorder released and clear deletes the new file,
        // leaving status READY_TO_RECORD before the exception is rethrown.
        try {
            recorder.prepare();
            recorder.getMaxAmplitude();
            recorder.start();
        } catch (Exception e) {
            Log.e(TokTvConfig.chatLogTag, "unable to start PTT media recorder", e);
            MicManager.getInstance().resumeFromCall();
            recorder.release();
            recorder = null;

            //reset state
            clear();
            invalidate();

            //rethrow the exception
            throw e;
        }
        // The first amplitude sample is taken 100 ms after start.
        mainHandler.postDelayed(sampleRunnable, 100);

        //update status
        status = Status.RECORDING;
        if (listener != null) {
            listener.onRecordingStarted();
        }
        invalidate();
    }

    /**
     * Stop recording audio after a short delay.
     */
    public void stopRecordingAfterDelay() {
        // Uses the view's own postDelayed, not mainHandler, so the delayed stop re-checks status
        // in case the recording already ended.
        if (status == Status.RECORDING) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    //recording may have been stopped in the meantime
                    if (status == Status.RECORDING) {
                        stopRecording();
                    }
                }
            }, 500);
        }
    }

    /**
     * Stop recording audio.
     * Recordings of at least two seconds are made available for sending or playback,
     * shorter ones are discarded.
     */
    private void stopRecording() {
        // Stops sampling first so sampleAmplitude never touches the recorder after it is released
        // and nulled.
        mainHandler.removeCallbacks(sampleRunnable);

        //noinspection EmptyCatchBlock
        try {
            // stop can throw, for example when nothing was captured; errors are swallowed so
            // release and the mic resume still run.
            recorder.stop();
        } catch (Throwable e) {
        }

        //noinspection EmptyCatchBlock
        try {
            recorder.release();
        } catch (Throwable e) {
        }

        MicManager.getInstance().resumeFromCall();

        // E.g. started at 10000 ms and stopped at 11500 ms gives 1500 ms, below the 2000 ms
        // threshold, so the clip is discarded.
        recordingDuration = SystemClock.elapsedRealtime() - recordingStartTime;
        recordingStartTime = 0;
        recorder = null;

        // Requires RECORDING as well, so a stop reached after status already left RECORDING takes
        // the discard branch.
        if (status == Status.RECORDING && recordingDuration >= 2000) {
            // Icons are loaded and tinted with the actions colour using MULTIPLY only for kept
            // clips; clear drops them again.
            PorterDuffColorFilter actionsFilter = new PorterDuffColorFilter(getColorCompat(R.color.toktv_chat_audiorecorder_actions), PorterDuff.Mode.MULTIPLY);
            playIcon = getDrawableCompat(R.drawable.toktv_chat_play);
            stopIcon = getDrawableCompat(R.drawable.toktv_chat_stop);
            playIcon.setColorFilter(actionsFilter);
            stopIcon.setColorFilter(actionsFilter);

            // Listens on SoundPlayer channel 4 for this file's path; removed again in clear.
            SoundPlayer.addListener(4, recordingFile.getAbsolutePath(), playerListener);

            status = Status.READY_TO_PLAY;
            if (listener != null) {
                listener.onRecordingFinished();
            }
        } else {
            // clear runs while status is still RECORDING, so it skips listener removal, which is
            // correct because none was added.
            clear();

            if (listener != null) {
                listener.onRecordingDiscarded();
            }
        }
        invalidate();
    }

    /**
     * Retrieve the file with recorded audio.
     * @return recorded audio file if the audio was recorded and is ready
     * for attach/send or playback, {@code null} otherwise.
     */
    public File getRecordingFile() {
        // Only a kept clip is exposed; in other states it is null even if a file object still
        // exists.
        if (status == Status.READY_TO_PLAY ||
            status == Status.PLAYING) {
            return recordingFile;
        } else {
            return null;
        }
    }

    /**
     * Retrieve the recording content type.
     * @return recording content type.
     */
    public String getRecordingType() {
        return "audio/mp4";
    }

    /**
     * Retrieve the duration of recorded audio content.
     * @return recording duration in milliseconds, or -1 if no recording is available.
     */
    public long getRecordingDuration() {
        // -1 means no kept clip; a kept clip is always at least 2000 ms.
        if (status == Status.READY_TO_PLAY ||
            status == Status.PLAYING) {
            return recordingDuration;
        } else {
            return -1;
        }
    }

    /**
     * Request the recorded audio file to be kept on the next clear
     * instead of being deleted.
     * @param save {@code true} if file should be preserved,
     * {@code false} if it should be discarded as usually.
     */
    public void setPreserveAudioFileOnClear(boolean save) {
        preserveAudioFile = save;
    }

    /**
     * Start playback of the recorded audio.
     */
    private void startPlayback() {
        // Only acts from READY_TO_PLAY. A zero volume only shows a toast; playback still starts.
        if (status == Status.READY_TO_PLAY) {
            status = Status.PLAYING;
            playbackProgress = 0;

            Context context = getContext();
            if (SoundPlayer.getVolume(context, 4) <= 0) {
                Toast.makeText(context, R.string.toktv_audio_volume, Toast.LENGTH_SHORT).show();
            }
            SoundPlayer.playFile(context, 4, recordingFile.getAbsolutePath());
            if (listener != null) {
                listener.onPlaybackStarted();
            }

            invalidate();
        }
    }

    /**
     * Stop the playback of the recorded audio.
     */
    private void stopPlayback() {
        // Resets progress so the slider disappears, since drawSlider runs only while PLAYING.
        if (status == Status.PLAYING) {
            status = Status.READY_TO_PLAY;
            playbackProgress = 0;

            SoundPlayer.stopPlayback(4);

            invalidate();
        }
    }

    /**
     * Cancel any ongoing activity.
     * This will discard any previous audio record and
     * stop any started recording or playback.
     */
    public void cancel() {
        // Cases fall through on purpose: RECORDING stops, then stopPlayback (a no-op unless
        // PLAYING), then clear. PLAYING stops and clears, and the default covers READY_TO_PLAY.
        // Idle states do nothing.
        switch (status) {
            case RECORDING:
                stopRecording();
            case PLAYING:
                stopPlayback();
            default:
                clear();
                invalidate();
                break;
            case PREPARING:
            case READY_TO_RECORD:
                break;

        }
    }

    /**
     * Reset the {@link ChatAudioRecorderView} to initial
     * state and remove any temporary resources leftovers from
     * previous recording or playback activity.
     */
    private void clear() {
        // The player listener exists only in READY_TO_PLAY; callers coming from PLAYING call
        // stopPlayback first so this branch applies.
        if (status == Status.READY_TO_PLAY) {
            SoundPlayer.removeListener(4, recordingFile.getAbsolutePath(), playerListener);
        }

        amplitudeSamples = null;
        recordingStartTime = 0;
        recordingDuration = 0;
        playIcon = null;
        stopIcon = null;

        // The file is deleted unless preservation was requested; the flag is then reset, so it
        // applies to one clear only.
        if (recordingFile != null &&
            recordingFile.exists() &&
            !preserveAudioFile) {
            recordingFile.delete();
        }

        recordingFile = null;
        preserveAudioFile = false;
        status = Status.READY_TO_RECORD;
    }

    /** Obtain and save a sample of input audio amplitude. */
    private void sampleAmplitude() {
        // Divides the 16-bit peak by 32767 to get 0..1, e.g. 16384 gives about 0.5. Each sample
        // triggers a redraw and schedules the next one.
        if (status == Status.RECORDING) {
            amplitudeSamples.add(recorder.getMaxAmplitude() / 32767f);
            invalidate();
            mainHandler.postDelayed(sampleRunnable, 100);
        }
    }

    @Override
    public boolean performClick() {
        if (status == Status.READY_TO_PLAY) {
            startPlayback();
        } else if (status == Status.PLAYING) {
            stopPlayback();
        }
        return false;
    }

    /**
     * Syncs status with the state SoundPlayer reports, and calls the listener only when the status
     * actually changes, which avoids repeat events.
     */
    private void setPlaying(boolean playing) {
        if (playing) {
            if (status != Status.PLAYING) {
                status = Status.PLAYING;
                if (listener != null) {
                    listener.onPlaybackStarted();
                }
                invalidate();
            }
        } else {
            if (status != Status.READY_TO_PLAY) {
                status = Status.READY_TO_PLAY;
                playbackProgress = 0f;
                if (listener != null) {
                    listener.onPlaybackStopped();
                }
                invalidate();
            }
        }
    }

    /**
     * Negative input gives -1, which hides the slider. progress >= total clamps to 1, so 0 of 0
     * also gives 1. Otherwise the value is a ratio, e.g. 3 of 12 gives 0.25.
     */
    private void updateProgress(float progress, float total) {
        if (progress < 0 || total < 0) {
            playbackProgress = -1;
        } else if (progress >= total) {
            playbackProgress = 1.0f;
        } else if (total > 0) {
            playbackProgress = progress / total;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The pill background is always drawn; PREPARING and READY_TO_RECORD show nothing else.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);

        switch (status) {
            case RECORDING:
                drawRecording(canvas);
                break;

            case PLAYING:
                drawPlayback(canvas);
                drawSlider(canvas);
                drawIcon(canvas, stopIcon);
                break;

            case READY_TO_PLAY:
                drawPlayback(canvas);
                drawIcon(canvas, playIcon);
                break;
        }
    }

    private void drawRecording(Canvas canvas) {
        //map the amplitude samples to the canvas middle area
        int virtualIndex = amplitudeSamples.size() - barLevels.length;
        for (int i = 0; i < barLevels.length; i++) {
            int sampleIndex = virtualIndex + i;
            if (sampleIndex >= 0) {
                barLevels[i] = amplitudeSamples.get(sampleIndex);
            } else {
                //keep this bar 'hollow'
                barLevels[i] = -1;
            }
        }

        drawBars(canvas);
    }

    private void drawPlayback(Canvas canvas) {
        //adjust amplitude samples to the canvas middle area
        //by combining to lower resolution keeping higher peak values
        int samplesCount = amplitudeSamples.size();
        // With no samples, no bars are drawn and the icon still appears.
        if (samplesCount == 0) {
            return;
        }

        int barsCount = barLevels.length;

        // E.g. 100 samples over 32 bars gives 3.125 per bar; bar 1 covers start 3 to stop 6, so
        // samples 3..5. With fewer samples than bars, stop can equal start, and the bar shows just
        // the start sample.
        float intervalSize = (float)samplesCount / (float)barsCount;
        for (int i = 0; i < barsCount; i++) {
            //round down the start and stop indexes
            float intervalStart = i * intervalSize;
            int start = (int)Math.floor(intervalStart);
            int stop = (int)Math.floor(intervalStart + intervalSize);
            // Keeps float rounding from pushing the last interval past the end of the list.
            if (stop > samplesCount) {
                stop = samplesCount;
            }

            //find the maximum amplitude in the interval
            barLevels[i] = amplitudeSamples.get(start);
            for (int ai = start + 1; ai < stop; ai++) {
                float level = amplitudeSamples.get(ai);
                if (level > barLevels[i]) {
                    barLevels[i] = level;
                }
            }
        }

        drawBars(canvas);
    }

    private void drawBars(Canvas canvas) {
        // The bar strip is centred horizontally; its width uses the same per-bar slot as the bar
        // count in onLayout.
        float workingWidth = barLevels.length * (barWidth + 2 * barMargin);
        float leftStart = (viewWidth - workingWidth) / 2;
        float barStart = leftStart;
        for (float level : barLevels) {
            float barHeight;
            if (level >= 0) {
                // Maps 0..1 linearly between min and max height, e.g. min 4, max 30 and level 0.5
                // give 17 px; hollow bars use the fixed empty height.
                barHeight = minBarHeight + level * (maxBarHeight - minBarHeight);
            } else {
                barHeight = emptyBarHeight;
            }

            float l = barStart + barMargin;
            // Bars are vertically centred in the view.
            float t = (viewHeight - barHeight) / 2f;
            float r = l + barWidth;
            float b = t + barHeight;

            barRect.set(l, t, r, b);
            canvas.drawRoundRect(barRect, barRadius, barRadius, barPaint);

            barStart = r + barMargin;
        }
    }

    private void drawSlider(Canvas canvas) {
        if (playbackProgress >= 0) {
            float workingWidth = barLevels.length * (barWidth + 2 * barMargin);
            float leftStart = (viewWidth - workingWidth) / 2;

            // The slider is centred on the matching point of the bar strip, e.g. a strip starting
            // at 20 px that is 256 px wide at progress 0.25 gives x = 84.
            float centerPosition = leftStart + workingWidth * playbackProgress;
            float l = centerPosition - sliderWidth / 2;
            float t = (viewHeight - sliderHeight) / 2f;
            float r = l + sliderWidth;
            float b = t + sliderHeight;

            sliderRect.set(l, t, r, b);
            canvas.drawRect(sliderRect, sliderPaint);
        }
    }

    private void drawIcon(Canvas canvas, Drawable icon) {
        // Drawn at intrinsic size and centred over the bars, so this requires the icons loaded by
        // stopRecording to be non-null.
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();

        int l = (viewWidth - width) / 2;
        int t = (viewHeight - height) / 2;
        icon.setBounds(l, t, l + width, t + height);
        icon.draw(canvas);
    }

    @SuppressWarnings("deprecation")
    private int getColorCompat(int resId) {
        // API 23 added the theme-aware getColor overload; a null theme is passed, and older
        // versions use the deprecated call.
        if (Build.VERSION.SDK_INT >= 23) {
            return getResources().getColor(resId, null);
        } else {
            return getResources().getColor(resId);
        }
    }

    @SuppressWarnings("deprecation")
    private Drawable getDrawableCompat(int resId) {
        // Same pattern for drawables, with the two-argument getDrawable used from API 22.
        if (Build.VERSION.SDK_INT >= 22) {
            return getResources().getDrawable(resId, null);
        } else {
            return getResources().getDrawable(resId);
        }
    }
}
