/*
 * Plays a video from the "video_url" intent extra full screen, with a MediaController, a loader
 * shown until playback is prepared and a back button that finishes the activity. onCreate sets up
 * views and playback only when the URL is non-empty and parses, and otherwise finishes at once.
 * The lifecycle methods start, pause and stop playback only while videoView is set, which is why a
 * failed setup leaves it null. Immersive mode is requested each time the window gains focus, and
 * the back button shows only while the system bars are visible.
 */
package tv.tok.realmadridchina.ui.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import tv.tok.realmadridchina.R;

public class VideoActivity extends ToolbarActivity {
    {
        // Runs before onCreate, so ToolbarActivity never forces an orientation on this activity or
        // recreates it.
        orientationLocked = true;
    }

    private VideoView videoView;
    private View rootView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String videoUrl = getIntent().getStringExtra("video_url");
        // finish() only schedules the end of the activity, so the rest of the setup is kept in the
        // else branch.
        if (TextUtils.isEmpty(videoUrl))
            finish();
        else {
            final Uri url;
            try {
                url = Uri.parse(videoUrl);
            } catch (Exception e) {
                Log.e("RMC.VideoActivity", "error parsing url: " + videoUrl, e);
                finish();
                return;
            }
            setContentView(R.layout.activity_video);
            final View backButton = findViewById(R.id.back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            final View loader = findViewById(R.id.loader);
            final MediaController controller = new MediaController(this);
            videoView = (VideoView) findViewById(R.id.video);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The loader stays visible from layout inflation until the player reports it
                    // is prepared.
                    loader.setVisibility(View.GONE);
                }
            });
            videoView.setMediaController(controller);
            try {
                videoView.setVideoURI(url);
            } catch (Throwable e) {
                Log.e("RMC", "unable to set video URL", e);
                Toast.makeText(this, R.string.toast_general_error, Toast.LENGTH_LONG).show();
                // Clearing the field makes onResume, onPause, onStop and onWindowFocusChanged skip
                // the player.
                videoView = null;
                finish();
                return;
            }
            rootView = findViewById(R.id.root);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the root brings the controls back once they have hidden; a
                    // controller already on screen is left alone.
                    if (!controller.isShown() && !controller.isShowing())
                        controller.show();
                }
            });
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // SYSTEM_UI_FLAG_VISIBLE means no hiding flags are set, so the back button
                    // appears only while the system bars are shown and hides again when immersive
                    // mode returns.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                        backButton.setVisibility(View.VISIBLE);
                    else
                        backButton.setVisibility(View.INVISIBLE);
                }
            });
            final RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
            // Keeps the back button below the status bar and the controller above the navigation
            // bar when those bars appear over the full-screen layout.
            backParams.topMargin = getStatusBarHeight();
            backButton.setLayoutParams(backParams);
            // Starts hidden because the bars are hidden once the window gains focus.
            backButton.setVisibility(View.INVISIBLE);
            controller.setPadding(0, 0, 0, getNavigationBarHeight());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // Holding the screen on only between resume and pause lets the device sleep while
            // playback is paused.
            videoView.setKeepScreenOn(true);
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
            videoView.setKeepScreenOn(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (videoView != null) {
            // Releases the player once the activity is no longer visible.
            videoView.stopPlayback();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && rootView != null && videoView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // IMMERSIVE_STICKY exists only from KitKat; older versions hide the same bars
                // without it.
                rootView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                rootView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    }
}
