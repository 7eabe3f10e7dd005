/*
 * Plays a video ad in a frame that resizes to the video's aspect ratio, with a separately cached
 * sound file played beside it, mute and unmute buttons, and a launch button that opens the ad's
 * destination page. bind starts two preparations in parallel: the sound download through
 * SoundCache and the MediaPlayer's asynchronous prepare. Each one sets flags and calls tryStart,
 * and a texture surface arriving last is handled by onSurfaceTextureAvailable. Once playback
 * starts, progressTicker polls every 500 ms to report quartiles, and completion shows the launch
 * button and dismisses after four seconds. release ends everything once and reports onReleased.
 */
package tv.tok.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.TokTvConfig;
import tv.tok.ads.Ad;
import tv.tok.ads.AdRequest;
import tv.tok.audio.SoundCache;
import tv.tok.audio.SoundPlayer;
import tv.tok.ui.web.WebActivity;
import tv.tok.util.ActivityLauncher;
import tv.tok.util.StringUtils;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logadvertising.LogAdvertisingRequest;

/**
 * The view is its own texture listener, so the surface lifecycle updates the same flags that the
 * player and sound callbacks update.
 */
public class VideoAdView extends FrameLayout implements TextureView.SurfaceTextureListener {
  public interface VideoAdListener {
    void onReady();
    void onStarted();
    void onDismissed();
    void onReleased();
  }

  private static final String TAG = TokTvConfig.logTagPrefix + ".VideoAdView";
  /**
   * Holds every progress tick and the delayed dismiss that this view posts, which is why release
   * and handleClick remove them from it.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private VideoAdListener listener;
  private View unmuteButton, muteButton, launchButton;

  private MediaPlayer mediaPlayer;
  private AdRequest ad;
  private Ad.VideoAd adData;

  /**
   * prepared and videoSizeKnown together yield readyToPlay, sourceReady comes from the sound load
   * and surfaceReady from the texture; the player starts only when readyToPlay, sourceReady and
   * surfaceReady are all true.
   */
  private boolean prepared = false;
  private boolean videoSizeKnown = false;
  private boolean readyToPlay = false;
  private boolean started = false;
  private boolean buffering = false;
  private boolean sourceReady = false;
  private boolean laidOut = false;
  private boolean surfaceReady = false;
  private boolean released = false;
  /**
   * These flags are never reset, so each quartile is reported at most once per view.
   */
  private boolean firstQuartileSent = false;
  private boolean midpointSent = false;
  private boolean thirdQuartileSent = false;
  private boolean clickHandled = false;

  /**
   * Absolute path of the cached sound file, or null when the ad has no sound URL or the load
   * failed.
   */
  private String videoPath;
  private Surface surface;

  public VideoAdView(Context context) {
    super(context);

    setKeepScreenOn(true);

    LayoutInflater.from(context).inflate(R.layout.toktv_view_videoad, this, true);

    TextureView video = (TextureView)findViewById(R.id.toktv_video);
    video.setSurfaceTextureListener(this);

    unmuteButton = findViewById(R.id.toktv_unmute);
    muteButton = findViewById(R.id.toktv_mute);
    launchButton = findViewById(R.id.toktv_launch);

    // The player starts muted, so the unmute control is the one shown first.
    unmuteButton.setVisibility(VISIBLE);
    muteButton.setVisibility(INVISIBLE);
    launchButton.setVisibility(INVISIBLE);

    // Tapping the video and tapping the launch button lead to the same click handling.
    video.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleClick();
      }
    });

    unmuteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Before bind there is no player, so taps do nothing; a failed volume change is swallowed
        // so the buttons still swap.
        if (mediaPlayer != null) {
          try {
            mediaPlayer.setVolume(1.0f, 1.0f);
          }
          catch (Throwable e) {
            // ignore
          }
          FadeOut.create(unmuteButton).start();
          FadeIn.create(muteButton).start();

          Analytics.track(getContext(), "Advertising", "AdVideoUnmute", ad.getAdId(), false);
        }
      }
    });

    muteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mediaPlayer != null) {
          try {
            mediaPlayer.setVolume(0, 0);
          }
          catch (Throwable e) {
            // ignore
          }
          FadeIn.create(unmuteButton).start();
          FadeOut.create(muteButton).start();

          Analytics.track(getContext(), "Advertising", "AdVideoMute", ad.getAdId(), false);
        }
      }
    });

    launchButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleClick();
      }
    });
  }

  /**
   * prepareSource runs before the player exists, which is harmless because tryStart touches the
   * player only once readyToPlay is set, and only the player's own listeners set it.
   */
  public void bind(AdRequest ad, Ad.VideoAd videoAd, VideoAdListener listener) {
    this.ad = ad;
    this.adData = videoAd;
    this.listener = listener;

    prepareSource();
    initMediaPlayer();
  }

  public void release() {
    // The released flag makes repeat calls do nothing. Pending ticks and the delayed dismiss are
    // removed so they cannot run against a freed player.
    if (!released) {
      released = true;
      mainHandler.removeCallbacks(progressTicker);
      mainHandler.removeCallbacks(dismissRunnable);
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          try {
            mediaPlayer.stop();
          }
          catch (Throwable e) {
            // ignore
          }
        }
        try {
          mediaPlayer.release();
        }
        catch (Throwable e) {
          // ignore
        }
      }
      notifyReleased();
    }
  }

  private void prepareSource() {
    // Every path sets sourceReady, even a failed load or an empty URL, so a missing sound never
    // blocks the video; only videoPath shows whether the extra sound plays.
    String url = StringUtils.normalize(adData.getSoundUrl());
    if (!StringUtils.isEmpty(url)) {
      SoundCache.load(getContext(), url, new SoundCache.Callback() {
        @Override
        public void onLoaded(File file) {
          videoPath = file.getAbsolutePath();
          sourceReady = true;
          tryStart();
        }

        @Override
        public void onFailure() {
          videoPath = null;
          sourceReady = true;
          tryStart();
        }
      });
    }
    else {
      videoPath = null;
      sourceReady = true;
      tryStart();
    }
  }

  private void initMediaPlayer() {
    mediaPlayer = new MediaPlayer();

    // Start muted; the unmute button turns the sound on.
    mediaPlayer.setVolume(0, 0);

    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Guarded so a repeated prepared callback cannot start playback twice.
        if (prepared == false) {
          prepared = true;

          // Playback can begin only once both preparation and the video size are known.
          if (videoSizeKnown) {
            readyToPlay = true;
            tryStart();
          }
        }
      }
    });

    mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
      @Override
      public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        // Playback can begin only once both preparation and the video size are known.
        if (videoSizeKnown == false) {
          videoSizeKnown = true;
          if (prepared) {
            readyToPlay = true;
            tryStart();
          }
        }
      }
    });

    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // A rendering start during buffering is not counted; the BUFFERING_END branch reports it
        // instead, and started ensures only one of the two branches ever reports it.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

          // Rendering may start while still buffering; then the start is reported at buffering end.
          if (!released && !buffering && !started) {
            started = true;
            if (videoPath != null) {
              SoundPlayer.playFile(getContext(), 1, videoPath);
            }
            notifyStarted();

            TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_START, ad.getAdId());
            Analytics.track(getContext(), "Advertising", "AdVideoStart", ad.getAdId(), false);

            // The first quartile check runs half a second after the start.
            mainHandler.postDelayed(progressTicker, 500);
          }
        }
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
          buffering = true;
        }
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
          buffering = false;

          if (!released && !started) {
            started = true;
            if (videoPath != null) {
              SoundPlayer.playFile(getContext(), 1, videoPath);
            }
            notifyStarted();

            TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_START, ad.getAdId());
            Analytics.track(getContext(), "Advertising", "AdVideoStart", ad.getAdId(), false);

            mainHandler.postDelayed(progressTicker, 500);
          }
        }
        return false;
      }
    });

    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (!released) {

          // Hides whichever mute control is showing and reveals the launch button; dismissRunnable
          // fires after 4000 ms unless a click or release removes it first.
          if (unmuteButton.getVisibility() == VISIBLE) {
            FadeOut.create(unmuteButton).start();
          }
          if (muteButton.getVisibility() == VISIBLE) {
            FadeOut.create(muteButton).start();
          }
          FadeIn.create(launchButton).start();

          mainHandler.removeCallbacks(progressTicker);
          mainHandler.postDelayed(dismissRunnable, 4000);

          TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_COMPLETE, ad.getAdId());
          Analytics.track(getContext(), "Advertising", "AdVideoComplete", ad.getAdId(), false);
        }
      }
    });

    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error stops progress reporting and dismisses the ad immediately, unless the view is
        // already released.
        mainHandler.removeCallbacks(progressTicker);
        if (!released) {
          notifyDismissed();
        }
        // Prevent onCompletion to be called
        return true;
      }
    });

    try {
      // Either a bad data source or a call in the wrong state lands in the catch, which dismisses
      // the ad instead of waiting for callbacks that will not come.
      mediaPlayer.setDataSource(adData.getVideoUrl());
      mediaPlayer.prepareAsync();
    }
    catch (Exception e) {
      Log.e(TAG, "unable to prepare media player for video: " + adData.getVideoUrl());
      if (!released) {
        notifyDismissed();
      }
    }
  }

  // Starts playback once the sound, the player and the surface are all ready.
  private void tryStart() {
    if (!released && sourceReady && readyToPlay) {
      // Once readyToPlay is true, onMeasure can use the video's aspect ratio, so a view that was
      // already laid out must be measured again; before the first layout, that first pass picks up
      // the ratio itself.
      if (laidOut) {
        requestLayout();
      }
      // The later of the two readiness calls reaches this point, so onReady is reported even while
      // the surface is still missing.
      notifyReady();

      // Without a surface, playback waits for onSurfaceTextureAvailable, which repeats this start.
      if (surfaceReady) {
        mediaPlayer.setSurface(surface);
        mediaPlayer.start();
      }
    }
  }

  private void handleClick() {
    if (adData != null && !clickHandled) {
      // Set before the URL check, so if the ad has no destination, later taps are also ignored.
      clickHandled = true;

      String url = StringUtils.normalize(adData.getDestinationUrl());
      if (!StringUtils.isEmpty(url)) {
        mainHandler.removeCallbacks(progressTicker);
        mainHandler.removeCallbacks(dismissRunnable);
        try {
          // The catch lets the link open even if the player can no longer be queried.
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
          }
        }
        catch (IllegalStateException e) {
          // the player may already be released; open the link anyway
        }

        Intent intent = new Intent(getContext(), WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("analytics_category", "Advertising");
        intent.putExtra("analytics_action_loaded", "PageLoaded");
        intent.putExtra("analytics_action_failed", "PageFailed");
        intent.putExtra("analytics_label", ad.getAdId());
        ActivityLauncher.launch(getContext(), intent);

        // The ad is dismissed as the page opens, but not after release, since onReleased has
        // already ended its life.
        if (!released) {
          notifyDismissed();
        }

        TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_CLICK, ad.getAdId());
        Analytics.track(getContext(), "Advertising", "AdVideoClickThru", ad.getAdId(), false);
      }
    }
  }

  private final Runnable progressTicker = new Runnable() {
    @Override
    public void run() {
      // For a 30000 ms video the quartile is 7500, so reports fire at positions 7500, 15000 and
      // 22500; integer division turns a 10 ms duration into steps of 2, 4 and 6.
      int duration = mediaPlayer.getDuration();
      int quartileDuration = duration / 4;
      int currentPosition = mediaPlayer.getCurrentPosition();

      if (!firstQuartileSent && currentPosition >= quartileDuration) {
        firstQuartileSent = true;
        TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_FIRST_QUARTILE, ad.getAdId());
        Analytics.track(getContext(), "Advertising", "AdVideoFirstQuartile", ad.getAdId(), false);
      }

      if (!midpointSent && currentPosition >= 2 * quartileDuration) {
        midpointSent = true;
        TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_MIDPOINT, ad.getAdId());
        Analytics.track(getContext(), "Advertising", "AdVideoMidpoint", ad.getAdId(), false);
      }

      if (!thirdQuartileSent && currentPosition >= 3 * quartileDuration) {
        thirdQuartileSent = true;
        TokTvClient.getInstance().logAdvertising(LogAdvertisingRequest.Event.VIDEO_THIRD_QUARTILE, ad.getAdId());
        Analytics.track(getContext(), "Advertising", "AdVideoThirdQuartile", ad.getAdId(), false);
      }

      // The ticker reschedules itself every 500 ms until the position reaches the duration;
      // completion, a click, an error and release also remove it.
      if (currentPosition < duration) {
        mainHandler.postDelayed(this, 500);
      }
    }
  };
  /**
   * Posted only by the completion listener, four seconds after the video ends.
   */
  private final Runnable dismissRunnable = new Runnable() {
    @Override
    public void run() {
      notifyDismissed();
    }
  };


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The size of each spec is taken as is, whatever its mode.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    if (readyToPlay && !released) {
      // For a 640x480 video and a width of 1080, the ratio is about 1.3333 and the height becomes
      // round(809.99...) = 810.
      height = Math.round(width / ((float)mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight()));
    }
    setMeasuredDimension(width, height);

    // Each child is measured to exactly the frame's size, so the texture fills the frame.
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    for (int i = 0; i < getChildCount(); i++) {
      getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Tells tryStart that a relayout is needed for the new aspect ratio.
    laidOut = true;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    // Zero-width textures are ignored, and surfaceReady keeps a second Surface from being wrapped
    // until the destroy callback clears it.
    if (!released && !surfaceReady && width > 0) {
      surfaceReady = true;
      surface = new Surface(surfaceTexture);
      // This covers the surface arriving after the player and the sound are both ready.
      if (sourceReady && readyToPlay) {
        mediaPlayer.setSurface(surface);
        mediaPlayer.start();
      }
    }
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    // ignore
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    // Frees the surface and lets a later available texture be used again.
    if (surface != null) {
      surface.release();
      surface = null;
    }
    surfaceReady = false;
    // Returning true lets the TextureView release its SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    // ignore
  }

  private void notifyReady() {
    // listener stays null until bind, and bind may also pass null, so every notification checks it
    // first.
    if (listener != null) {
      listener.onReady();
    }
  }

  private void notifyStarted() {
    if (listener != null) {
      listener.onStarted();
    }
  }

  private void notifyDismissed() {
    if (listener != null) {
      listener.onDismissed();
    }
  }

  private void notifyReleased() {
    if (listener != null) {
      listener.onReleased();
    }
  }
}
