package tv.tok.ui.conference;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.R;
import tv.tok.Analytics;
import tv.tok.BaseActivity;
import tv.tok.audio.SoundManifest;
import tv.tok.audio.SoundPlayer;
import tv.tok.conference.ConferenceManager;
import tv.tok.permission.PermissionHelper;
import tv.tok.user.User;

/**
 * The main conference activity. This is where the video conference is displayed.
 */
public class VideoConferenceActivity extends BaseActivity
{

    //region Fields

    // The number of currently running instances of this activity
    private static int activeCount = 0;

    // The queue of waiting sound materials
    private final List<SoundManifest.SoundInfo> waitingEntries = new ArrayList<>();

    // The primary sound, put back at the head of the queue when released
    private SoundManifest.SoundInfo primaryEntry;

    // The main container view
    private RelativeLayout container;

    // The self video tile
    private VideoFloatingView selfTile;

    // The view displaying the shake2video message
    private View shakeView;

    // The delay in milliseconds after joining before leaving the conference
    private long timeoutMs;

    // The time limit in milliseconds during which the user is given to perform its action before being
    // kicked out of the conference
    private long publishDurationMs;

    // The time limit to wait in milliseconds after the last video has stopped before closing
    private long noVideoDurationMs;

    // The duration in milliseconds to show a sound material tile
    private long soundDurationMs;

    // A map of remote user views per tile
    private final Map<View, VideoFloatingView> viewToTile = new HashMap<>();

    // The list of current video tiles
    private final List<VideoFloatingView> tiles = new ArrayList<>();

    // The map of current placements for video tiles
    private final Map<VideoFloatingView, Placement> tileBounds = new HashMap<>();

    // The map of moved video tiles
    private final Map<VideoFloatingView, Boolean> tileMoved = new HashMap<>();

    // The map of ongoing animations
    private final Map<VideoFloatingView, Animator> tileAnimators = new HashMap<>();

    // The list of current sound material tiles
    private final List<SoundFloatingView> soundViews = new ArrayList<>();

    // The map of current placements for sound material tiles
    private final Map<SoundFloatingView, Placement> soundBounds = new HashMap<>();

    // The map of moved sound material tiles
    private final Map<SoundFloatingView, Boolean> soundMoved = new HashMap<>();

    // The map of ongoing sound material animations
    private final Map<SoundFloatingView, Animator> soundAnimators = new HashMap<>();

    // The map of scheduled sound material timeouts
    private final Map<SoundFloatingView, Runnable> soundTimeouts = new HashMap<>();

    // The callback for conference events
    private final ConferenceManager.ConferenceListener conferenceListener = new ConferenceCallback();

    // The runnable for closing the activity
    private final Runnable finishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            closeActivity();
        }
    };

    // Whether this activity is running or not
    private boolean active = false;

    // Whether the self user has joined the conference or not
    private boolean conferenceJoined = false;

    // Whether the start of the activity has been reported or not
    private boolean startReported = false;

    // Whether the self user is publishing or not
    private boolean publishing = false;

    // The time at which the current self user publish interval has begun
    private long publishStartTime = 0;

    // Timer used by the user publish interval to show the progression
    private final Runnable progressTicker = new Runnable()
    {
        // The ticker reposts itself every 1000 / 20 = 50 ms, i.e. 20 updates per second, until
        // cancelCountdown or onStop removes it.
        @Override
        public void run()
        {
            // Update the current user progress
            updateProgress();

            // Schedule the next ticker iteration
            mainHandler.postDelayed(this, 1000 / 20);
        }
    };

    // Timer used by the user publish interval to reserve enough time to perform the action
    private final Runnable publishTimeout = new Runnable()
    {
        // This runs timeoutMs after a join armed by scheduleTimeout, or publishDurationMs after
        // the countdown started. The countdown methods remove any pending run before reposting it.
        @Override
        public void run()
        {
            // Leave the conference immediately
            if (conferenceJoined)
                leaveConference();
        }
    };

    // The number of currently connected users
    private int userCount;

    // The peak number of connected users
    private int peakCount;

    // The start time of this activity
    private long startTime;

    // Whether the container has been laid out with valid dimensions
    private boolean layoutReady = false;

    // The layout change listener used by the activity to react when its dimensions change
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom)
        {
            // Only a change in size triggers a relayout; a move that keeps the same size is
            // ignored. layoutReady stays true once any valid size has been seen.
            int width = right - left, height = bottom - top;
            int oldWidth = oldRight - oldLeft, oldHeight = oldBottom - oldTop;

            // We will only react to layout changes provided the view has valid dimensions
            if (width > 0 && height > 0)
            {
                // The layout is now ready
                layoutReady = true;

                // Relayout the views asynchronously in order to avoid doing it inside a layout operation
                if ((width != oldWidth || height != oldHeight) && active)
                {
                    // Both layout methods recheck active when the posted runnable runs.
                    container.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Relayout the video tiles immediately
                            layoutVideoTiles();

                            // Relayout the sound material tiles immediately
                            layoutSoundViews();
                        }
                    });
                }
            }
        }
    };

    //endregion

    //region Constructor

    /**
     * Returns the number of currently running instances of this activity
     *
     * @return the number of running instances
     */
    public static int getActiveCount()
    {
        // The count is static and shared by all instances. It covers instances between a
        // successful onStart and the matching onStop.
        return activeCount;
    }

    /**
     * The constructor
     */
    public VideoConferenceActivity()
    {
        // Use the toktv video conference activity layout
        super(R.layout.toktv_activity_videoconference);

        // Lock the orientation
        orientationLocked = true;
    }

    //endregion

    //region Life-cycle events

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState)
    {
        // Call the superclass first
        super.onCreate(savedInstanceState);

        // Only initialize the activity when it is not recreating
        if (!isRecreating())
        {
            // Obtain all the sound materials and shuffle them around to vary the display order.
            // The first sound stays at the head of the queue, the others are inserted at random places after it.
            for (SoundManifest.SoundInfo sound : SoundManifest.getSounds())
            {
                // Index 0 of the queue is never disturbed. The first sound stays at the head and
                // the second is appended right after it. Each later sound is inserted at a random
                // index from 1 to count inclusive. For example, with 5 entries queued, floor(5 ×
                // random) + 1 yields 1 to 5, so the new sound can land anywhere after the head,
                // including the end.
                int count = waitingEntries.size();
                // primaryEntry ends as the second sound when the manifest holds two or more, and
                // as the only sound when it holds one. With no sounds it stays null and
                // addSoundView never adds a tile.
                if (count < 2)
                {
                    // The last of the first two sounds becomes the primary entry
                    primaryEntry = sound;

                    // Add it to the queue
                    waitingEntries.add(sound);
                }
                else
                {
                    waitingEntries.add((int)Math.floor(count * Math.random()) + 1, sound);
                }
            }

            // Cache all the time intervals in milliseconds
            Resources resources = getResources();
            timeoutMs = resources.getInteger(R.integer.toktv_videoconference_timeout_duration_ms);
            publishDurationMs = resources.getInteger(R.integer.toktv_videoconference_publish_duration_ms);
            noVideoDurationMs = resources.getInteger(R.integer.toktv_videoconference_novideo_duration_ms);
            soundDurationMs = resources.getInteger(R.integer.toktv_videoconference_sound_duration_ms);

            // Set the on-click listener of the cancel button
            findViewById(R.id.toktv_cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Close the activity
                    closeActivity();

                    // Track analytics
                    Analytics.track(VideoConferenceActivity.this, "Social", "S2V", "Close");
                }
            });

            // Cache the main container view
            container = findViewById(R.id.toktv_container);

            // Create the self user tile
            selfTile = new VideoFloatingView(this);
            // The self tile starts at full progress and clickable before any join.
            selfTile.setProgress(100);
            selfTile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap on the self tile joins without the publish flag, so analytics records
                    // Join rather than Start. Once publishing, a tap restarts the countdown;
                    // between joining and publishing it does nothing.
                    onTapAction(false);
                }
            });

            // Create the shake2video view
            shakeView = getLayoutInflater().inflate(R.layout.toktv_activity_videoconference_shake2video,
                                                    null);
        }
    }

    /**
     * All the setup below is undone in onStop under the active flag. activeCount therefore rises
     * and falls once for each start that found a running conference.
     */
    @Override
    protected void onStart()
    {
        // Call the superclass first
        super.onStart();

        // Only start the activity when it is not recreating
        if (!isRecreating())
        {
            // Make sure there is a running conference
            if (!ConferenceManager.isInConference())
            {
                // Close the activity
                closeActivity();
            }
            else
            {
                // Resume the conference
                ConferenceManager.resumeMedia();

                // Start listening to layout changes
                container.addOnLayoutChangeListener(layoutChangeListener);

                // Add the self user tile
                tiles.add(selfTile);

                // Register the conference callback
                ConferenceManager.addListener(conferenceListener, true);

                // The self user may already be publishing
                conferenceJoined = ConferenceManager.isPublishing();

                // Start publishing if asked to do so
                if (!conferenceJoined)
                {
                    // Get the intent
                    Intent intent = getIntent();
                    // Without a publish request, the self tile shows the shake view and waits for
                    // a tap. With one, the camera permission is requested and the join is reported
                    // as Start.
                    if (isPublishVideo(intent))
                    {
                        // Ask permission and publish
                        requestCameraAndJoin(true, isShakeOrTap(intent));
                    }
                    else
                    {
                        // The self user is not publishing
                        selfTile.setProgress(100);
                        selfTile.setContent(shakeView);
                    }
                }
                else
                {
                    // The self user has already joined
                    selfTile.setProgress(100);
                    // A self user who is already publishing skips the permission request; only the
                    // leave timeout is armed.
                    selfTile.animateHorizontal(true);

                    // Schedule the leave timeout
                    scheduleTimeout();
                }

                // Increment the number of running instances
                activeCount++;

                // Initialize the count
                startTime = SystemClock.elapsedRealtime();
                // The counts restart from zero on every start, so the End event reports the peak
                // of this run only.
                userCount = 0;
                peakCount = 0;

                // The activity is now running
                active = true;

                // Periodically attempt to add a sound tile until three of them are on screen
                mainHandler.postDelayed(new Runnable()
                {
                    // The first attempt runs 250 ms after start. Later attempts follow every 250 +
                    // floor(250 × random) ms, i.e. 250 to 499 ms, until three sound tiles are
                    // listed or the activity stops. An attempt with an empty queue adds nothing
                    // but keeps the loop going. Once three tiles are listed, refills come only
                    // from the tap and timeout handlers.
                    @Override
                    public void run()
                    {
                        // If the activity is still active
                        if (active)
                        {
                            // Attempt to add a new sound tile
                            addSoundView();

                            // If we haven't reached the desired amount of sound tiles on screen yet
                            if (soundViews.size() < 3)
                            {
                                // Schedule the next attempt
                                mainHandler.postDelayed(this, 250 + (long)Math.floor(250 * Math.random()));
                            }
                        }
                    }
                }, 250);

                // Track analytics
                Analytics.trackScreen(this, "S2V Overlay");
            }
        }
    }

    /**
     * Stopping always ends the activity; it is finished here if nothing else did so first. The
     * active flag makes the cleanup below run once per successful onStart.
     */
    @Override
    protected void onStop()
    {
        // Call the superclass first
        super.onStop();

        // Only dispose of the activity when it is not recreating
        if (!isRecreating())
        {
            // Close this activity if needed
            if (!isFinishing())
                closeActivity();

            // The activity is being stopped
            if (active)
            {
                // Decrement the number of running instances
                activeCount--;

                // The activity is no longer running
                active = false;

                // Stop publishing
                if (conferenceJoined)
                {
                    leaveConference();
                }

                // Stop listening to layout changes
                container.removeOnLayoutChangeListener(layoutChangeListener);

                // Unregister the conference callback
                ConferenceManager.removeListener(conferenceListener);

                // Remove the close activity handler
                mainHandler.removeCallbacks(finishRunnable);

                // Stop any scheduled timeout and progress timer
                mainHandler.removeCallbacks(publishTimeout);
                mainHandler.removeCallbacks(progressTicker);
                // Pending sound timeouts are removed before the map is cleared, since clearing it
                // drops their handles.
                for (Runnable r : soundTimeouts.values())
                    mainHandler.removeCallbacks(r);

                // Cancel all ongoing animations
                for (Animator animator : tileAnimators.values())
                    animator.cancel();
                // Animators are cancelled before their maps are cleared. Their cancelled flags
                // keep the end callbacks from detaching, restarting or recreating tiles
                // afterwards.
                for (Animator animator : soundAnimators.values())
                    animator.cancel();

                // Stop and remove tiles from parent views
                List<VideoFloatingView> killList = new ArrayList<>();
                // The tiles are copied before the collections are cleared, and the copies drive
                // the teardown below.
                for (VideoFloatingView tile : tiles)
                    killList.add(tile);

                List<SoundFloatingView> killSoundList = new ArrayList<>();
                // Sound tiles still on screen are appended to the back of the queue below, the
                // primary entry included, so a later start can show them again.
                for (SoundFloatingView tile : soundViews)
                    killSoundList.add(tile);

                // Empty stuff
                viewToTile.clear();
                tiles.clear();
                tileBounds.clear();
                tileMoved.clear();
                tileAnimators.clear();
                soundViews.clear();
                soundBounds.clear();
                soundMoved.clear();
                soundAnimators.clear();
                soundTimeouts.clear();

                // Kill the dangling tiles
                while (killList.size() > 0)
                {
                    // Take the top element off the list
                    VideoFloatingView tile = killList.remove(0);

                    // Stop the tile
                    tile.setContent(null);
                    tile.stop();

                    // Remove the tile from its parent
                    container.removeView(tile);
                }

                // Kill the dangling sound tiles
                while (killSoundList.size() > 0)
                {
                    // Take the top element off the list
                    SoundFloatingView tile = killSoundList.remove(0);

                    // Stop the tile
                    tile.stop();

                    // Remove the tile from its parent
                    container.removeView(tile);

                    // Put the sound back in the waiting queue
                    waitingEntries.add(tile.getSound());
                }

                // Pause the conference
                ConferenceManager.pauseMedia();

                // Track analytics
                Analytics.track(this, "Social", "S2V", "End", (long)peakCount);
                // The duration is reported in whole seconds, truncated: 12999 ms reports 12.
                Analytics.track(this, "Social", "S2V", "Duration", (SystemClock.elapsedRealtime() - startTime) / 1000);
            }
        }
    }

    /**
     * A new intent with publishVideo set behaves like a tap. It joins when not joined, or restarts
     * the countdown while publishing.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Call the superclass first
        super.onNewIntent(intent);

        // Check if we must start publishing immediately
        if (!isRecreating() && isPublishVideo(intent))
        {
            // Perform the tap action
            onTapAction(isShakeOrTap(intent));
        }
    }

    /**
     * Checks whether the video publishing was requested in the specified intent or not
     *
     * @param intent the intent
     *
     * @return <c>true</c> if the video publishing was requested, otherwise <c>false</c>
     */
    private boolean isPublishVideo(Intent intent)
    {
        // A missing extra reads as false.
        return intent.getBooleanExtra("publishVideo", false);
    }

    /**
     * Checks whether the action performed by the user was a shake or a tap
     *
     * @param intent the intent
     *
     * @return <c>true</c> if the user shook the device, otherwise <c>false</c>
     */
    private boolean isShakeOrTap(Intent intent)
    {
        // Read the shake2video state from the extras sent with the intent
        return intent.getBooleanExtra("shakeOrTap", false);
    }

    /**
     * Back is ignored. The activity closes only through the cancel button, the no-video delay, a
     * denied permission, a failed conference check or the media-stopped callback.
     */
    @Override
    public void onBackPressed()
    {
        // Do nothing
    }

    /**
     * Closes this activity
     */
    private void closeActivity()
    {
        // Close this activity with fade out animation when done
        finish();
        // This is called right after finish so the closing transition uses the fade-out, with no
        // enter animation.
        overridePendingTransition(0, R.anim.toktv_view_fade_out);
    }

    //endregion

    //region Video conference

    /**
     * Requests camera access and joins the conference
     */
    private void requestCameraAndJoin(final boolean publish, final boolean shake)
    {
        // Request camera access first
        PermissionHelper.requestCamera(this, new PermissionHelper.PermissionCallback()
        {
            // conferenceJoined guards against a second join when the permission result arrives
            // after another path has already joined. The leave timeout is armed before publishing
            // starts, so a join that never reaches the publishing phase still leaves after
            // timeoutMs.
            @Override
            public void onGranted()
            {
                // The user may already have joined the conference
                if (!conferenceJoined)
                {
                    // Mark self as in conference
                    conferenceJoined = true;

                    // Reset the publishing state
                    publishing = false;

                    // Track analytics
                    if (!startReported)
                    {
                        // Mark as reported
                        startReported = true;
                        // Start or Join is reported once per activity instance, whichever join
                        // comes first. The value is 1 for a shake and 2 for a tap.
                        Analytics.track(VideoConferenceActivity.this,
                                        "Social",
                                        "S2V",
                                        publish ? "Start" : "Join",
                                        shake ? 1L : 2L);
                    }

                    // Schedule the leave timeout
                    scheduleTimeout();

                    // Start publishing in the conference
                    ConferenceManager.startPublishing();
                }
            }

            @Override
            public void onDenied()
            {
                // Close the activity as the self user cannot participate without the camera
                closeActivity();

                // Notify the user about the denied permission
                Toast.makeText(VideoConferenceActivity.this,
                               R.string.toktv_permission_camera_missing,
                               Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Leaves the conference if needed
     */
    private void leaveConference()
    {
        // The guard makes leaving idempotent; onStop and publishTimeout both call it.
        if (conferenceJoined)
        {
            // Mark self as out of the conference
            conferenceJoined = false;

            // Mark self as not publishing anymore
            publishing = false;

            // Cancel the current countdown as well as the progress ticker
            cancelCountdown();

            // Stop publishing in the conference
            ConferenceManager.stopPublishing();
        }
    }

    /**
     * The event called when any tap action is performed
     */
    private void onTapAction(boolean shake)
    {
        // The self user view needs to be initiated
        if (!conferenceJoined)
        {
            // Request access and join as a publisher
            requestCameraAndJoin(false, shake);
        }
        else
        {
            // The self user is already in the conference
            if (publishing)
            {
                // Cancel the current countdown and start a brand new one
                restartPublishCountdown(shake);
            }
        }
    }

    /**
     * Updates the progress the current self user has until it's forcefully removed from the conference
     */
    private void updateProgress()
    {
        // Compute the elapsed share of the publish interval
        float progress = 100 * (SystemClock.elapsedRealtime() - publishStartTime) / (float)publishDurationMs;
        // The share grows from 0 to 100 over publishDurationMs and is clamped. For example, 2500
        // ms into a 10000 ms interval gives 25.
        if (progress < 0)
            progress = 0;
        else if (progress > 100)
            progress = 100;

        // Apply the progress to the self user tile
        selfTile.setProgress(progress);
    }

    /**
     * Schedules the timeout after which the conference is left
     */
    private void scheduleTimeout()
    {
        // Stop any scheduled close
        mainHandler.removeCallbacks(finishRunnable);

        // Set the time limit after which the user will be kicked out of the conference
        mainHandler.postDelayed(publishTimeout, timeoutMs);
    }

    /**
     * Starts the publish countdown for the self user
     */
    private void startPublishCountdown()
    {
        // Start the interval
        publishStartTime = SystemClock.elapsedRealtime();

        // Start the countdown to the user being kicked from the conference
        mainHandler.removeCallbacks(publishTimeout);
        // This replaces the join timeout with the full publish interval, counted from now.
        mainHandler.postDelayed(publishTimeout, publishDurationMs);

        // Start the user progress ticker
        mainHandler.postDelayed(progressTicker, 1000 / 20);
    }

    /**
     * Restarts the publish countdown
     */
    private void restartPublishCountdown(boolean shake)
    {
        // Start the interval
        publishStartTime = SystemClock.elapsedRealtime();

        // Stop any publish timeout
        mainHandler.removeCallbacks(publishTimeout);

        // Restart the publish timeout
        mainHandler.postDelayed(publishTimeout, publishDurationMs);

        // Track analytics
        Analytics.track(this, "Social", "S2V", "Reset", shake ? 1L : 2L);
    }

    /**
     * Cancels the ongoing countdown
     */
    private void cancelCountdown()
    {
        // Both runnables are removed; the next publishing phase reposts them through
        // startPublishCountdown.
        mainHandler.removeCallbacks(publishTimeout);
        mainHandler.removeCallbacks(progressTicker);
    }

    /**
     * A conference callback
     */
    private class ConferenceCallback extends ConferenceManager.EmptyConferenceListener
    {
        @Override
        public void onVideoPublished(final User user, final View view)
        {
            addUserView(user, view);
        }

        @Override
        public void onVideoUnpublished(final User user, final View view)
        {
            removeUserView(user, view);
        }

        /**
         * Publishing starts once per join. Both join and leave reset the publishing flag, so
         * repeated callbacks do nothing until the next join.
         */
        @Override
        public void onMediaReady()
        {
            // Check if we must start processing the publishing logic
            if (active && conferenceJoined && !publishing)
            {
                // The self user is now publishing
                publishing = true;

                // Update the self user tile
                if (selfTile != null)
                    selfTile.animateHorizontal(false);

                // Start the self user publish countdown
                startPublishCountdown();
            }
        }

        @Override
        public void onMediaStopped()
        {
            // Close this activity
            closeActivity();
        }
    }

    /**
     * Adds a user video view to the tile collection, a null user meaning the self user
     *
     * @param user the user
     * @param view the user video view
     */
    private void addUserView(final User user, final View view)
    {
        // Cancel any scheduled close
        mainHandler.removeCallbacks(finishRunnable);

        // Add to the user count
        userCount++;

        // Update the peak count
        if (userCount > peakCount)
            peakCount = userCount;

        // Update the user tiles
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The tile work runs on the UI thread, while the counters above are updated on the
                // calling thread. A view already mapped to a tile only replaces that tile's
                // content, without a new tile or a relayout.
                if (user != null)
                {
                    // Find the tile for the user view
                    VideoFloatingView tile = viewToTile.get(view);

                    // Create a new tile for the user if needed
                    if (tile == null)
                    {
                        // Create a brand new tile
                        tile = new VideoFloatingView(getBaseContext());
                        tile.setProgress(100);
                        tile.setContent(view);

                        // Map the view to the tile
                        viewToTile.put(view, tile);

                        // Add the tile to the list of tiles
                        int count = tiles.size();
                        // Placements are assigned by list index, so a random index from 0 to count
                        // inclusive shuffles where the new tile appears.
                        tiles.add((int)Math.floor(Math.random() * (count + 1)), tile);

                        // Relayout the tiles
                        layoutVideoTiles();

                        // Relayout the sound tiles
                        layoutSoundViews();
                    }
                    else
                    {
                        // Set the user view as the tile content
                        tile.setContent(view);
                    }
                }
                else
                {
                    // Check if the self user is publishing
                    publishing = ConferenceManager.isMediaReady();

                    // The self user view was added
                    selfTile.setContent(view);

                    // If self is publishing, then start the publish countdown
                    if (publishing)
                    {
                        // Reset the progress of the self user tile
                        selfTile.setProgress(0);
                        // If publishing is already under way when the self view arrives, the
                        // countdown starts at once, with progress from 0.
                        selfTile.animateHorizontal(false);

                        // Start the publish countdown
                        startPublishCountdown();
                    }
                    else
                    {
                        // Show the full progress on the self user tile
                        selfTile.setProgress(100);
                        selfTile.animateHorizontal(true);
                    }
                }
            }
        });
    }

    /**
     * Removes a user video view from the tile collection, a null user meaning the self user
     *
     * @param user the user
     * @param view the user video view
     */
    private void removeUserView(final User user, final View view)
    {
        // Decrement the number of users
        userCount--;

        // Update the user tiles
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Removal only drops the tile from the lists; the layout pass then finds it still
                // in the container and fades it out. userCount falls, but peakCount keeps its
                // maximum.
                if (user != null)
                {
                    // Attempt to detach the video tile
                    VideoFloatingView tile = viewToTile.remove(view);
                    if (tile != null)
                    {
                        // Remove the tile and its placement data
                        tiles.remove(tile);
                        tileBounds.remove(tile);
                        tileMoved.remove(tile);

                        // Relayout the tiles
                        layoutVideoTiles();

                        // Relayout the sound tiles
                        layoutSoundViews();
                    }
                }
                else
                {
                    // Remove the self user from the tiles collection
                    tiles.remove(selfTile);
                    // Once the self tile's fade-out ends, the layout pass replaces it with a fresh
                    // self tile.
                    tileBounds.remove(selfTile);
                    tileMoved.remove(selfTile);

                    // Relayout the tiles
                    layoutVideoTiles();

                    // Relayout the sound tiles
                    layoutSoundViews();
                }
            }
        });
    }

    /**
     * Lays out video tiles properly in the conference container view
     */
    private void layoutVideoTiles()
    {
        // Do not perform any layout if the activity is not ready
        if (!active || !layoutReady)
            return;

        // Remove all dangling views
        for (int i = 0; i < container.getChildCount(); i++)
        {
            View child = container.getChildAt(i);
            if (child instanceof VideoFloatingView)
            {
                // Get the tile
                final VideoFloatingView tile = (VideoFloatingView)child;

                // A child no longer listed in tiles is faded out here rather than at the point
                // where it left the list. It leaves the container only when this animation ends,
                // so the loop never changes the child list while indexing it. A tile that is still
                // fading out still counts as a container child.
                if (!tiles.contains(child))
                {
                    // Stop the tile
                    tile.stop();

                    // Cancel any ongoing animation if any
                    Animator oldAnimator = tileAnimators.remove(tile);
                    // Repeated layout passes during a fade cancel it and start a new one from the
                    // current alpha, size and margins.
                    if (oldAnimator != null)
                        oldAnimator.cancel();

                    // Prepare the animation
                    List<Animator> animatorList = new ArrayList<>();

                    // Fade out
                    animatorList.add(ObjectAnimator.ofFloat(tile, "alpha", tile.getAlpha(), 0));

                    // Get the current view placement
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();
                    final int w = params.width, h = params.height;
                    final int l = params.leftMargin, t = params.topMargin;

                    // Resize gradually
                    ValueAnimator wWidthAnimator = ValueAnimator.ofInt(w, w * 2);
                    // Growing from w to 2w while moving the margin back by half the growth keeps
                    // the center fixed. Example: w = 200 and l = 100; at width 300 the margin
                    // becomes 100 − 50 = 50 and the center stays at 200.
                    wWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator)
                        {
                            // Only frames reported while the animator runs touch the layout
                            // params.
                            if (valueAnimator.isRunning())
                            {
                                // Get the current value
                                int value = (Integer)valueAnimator.getAnimatedValue();

                                // Extract the layout parameters from the view
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                                // Apply the new width
                                params.width = value;

                                // Compute the corresponding center of the view
                                params.leftMargin = l - Math.round((value - w) / 2f);

                                // Apply the layout changes
                                tile.setLayoutParams(params);
                            }
                        }
                    });
                    animatorList.add(wWidthAnimator);

                    ValueAnimator wHeightAnimator = ValueAnimator.ofInt(h, h * 2);
                    wHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator)
                        {
                            if (valueAnimator.isRunning())
                            {
                                // Get the current value
                                int value = (Integer)valueAnimator.getAnimatedValue();

                                // Extract the layout parameters from the view
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                                // Apply the new height
                                params.height = value;

                                // Compute the corresponding center of the view
                                params.topMargin = t - Math.round((value - h) / 2f);

                                // Apply the layout changes
                                tile.setLayoutParams(params);
                            }
                        }
                    });
                    animatorList.add(wHeightAnimator);

                    // Compose the animation and run it
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(animatorList);
                    set.setDuration(250);
                    set.setInterpolator(new DecelerateInterpolator());
                    // Android calls onAnimationEnd after onAnimationCancel as well. The cancelled
                    // flag keeps a fade that was replaced by a later pass, or cancelled in onStop,
                    // from detaching the tile, recreating the self tile or removing the newer
                    // animator from the map.
                    set.addListener(new Animator.AnimatorListener()
                    {
                        private boolean cancelled = false;

                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            // Handle the ending of the animation
                            if (!cancelled)
                            {
                                // Remove the map the current animation
                                tileAnimators.remove(tile);

                                // Clear content and detach from parent view
                                tile.setContent(null);
                                container.removeView(tile);

                                // When the self user tile was removed, replace it with a fresh one
                                if (tile == selfTile)
                                {
                                    // Recreate the self user tile showing the shake2video view
                                    selfTile = new VideoFloatingView(VideoConferenceActivity.this);
                                    selfTile.setProgress(100);
                                    selfTile.setContent(shakeView);
                                    selfTile.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            onTapAction(false);
                                        }
                                    });

                                    // Re-add the self user tile to the list of tiles at a random place
                                    int count = tiles.size();
                                    // The index is random from 0 to count inclusive; with 2 tiles
                                    // the self tile can end up first, second or last.
                                    tiles.add((int)Math.floor(Math.random() * (count + 1)), selfTile);

                                    // Relayout the tiles
                                    layoutVideoTiles();

                                    // Relayout the sound tiles
                                    layoutSoundViews();
                                }

                                // Unless the self user has joined, check whether any remote tile remains
                                boolean remaining = false;
                                // A joined self user keeps the activity open. Otherwise the
                                // container is scanned after the removal above. Any
                                // VideoFloatingView other than the current self tile counts as
                                // remote video, including one still fading out. With none left,
                                // finishRunnable closes the activity after noVideoDurationMs,
                                // unless addUserView or scheduleTimeout removes it first.
                                if (!conferenceJoined)
                                {
                                    // See if we have a remote peer video view
                                    for (int i = 0; i < container.getChildCount(); i++)
                                    {
                                        View child = container.getChildAt(i);
                                        if (child instanceof VideoFloatingView)
                                        {
                                            if (child != selfTile)
                                            {
                                                remaining = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // The self user has joined
                                    remaining = true;
                                }

                                // No video tile remains
                                if (!remaining)
                                {
                                    // Schedule the finish activity handler
                                    mainHandler.postDelayed(finishRunnable, noVideoDurationMs);
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }
                    });
                    this.tileAnimators.put(tile, set);
                    set.start();
                }
            }
        }

        // Compute the new tile placements
        computeTileBounds();

        // Only tiles flagged by computeTileBounds are animated. Each one is stopped during its
        // move and started again when the move completes without cancellation.
        for (final VideoFloatingView tile : tiles)
        {
            // Only move the tiles whose placement changed
            if (Boolean.TRUE.equals(tileMoved.get(tile)))
            {
                // Stop the tile
                tile.stop();

                // Cancel any pending animation on the tile if any
                Animator oldAnimator = tileAnimators.remove(tile);
                if (oldAnimator != null)
                    oldAnimator.cancel();

                // Get the placement associated with the tile
                final Placement b = this.tileBounds.get(tile);

                // Prepare the placement animation
                List<Animator> animatorList = new ArrayList<>();

                // A tile not yet in the container starts invisible and zero-sized at the corner of
                // its box. The animators below fade it in and grow it from the box's center. It is
                // inserted at index 0 so it draws below the sound tiles.
                if (tile.getParent() == null)
                {
                    // Make the view invisible
                    tile.setAlpha(0.0f);

                    // Create layout params for the view
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
                    // ALIGN_PARENT_START exists from API 17; older releases fall back to
                    // ALIGN_PARENT_LEFT.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    else
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.leftMargin = b.left;
                    params.topMargin = b.top;

                    // Add the view to the container, bottom-most
                    container.addView(tile, 0, params);
                }

                // Fade in
                float alpha = tile.getAlpha();
                if (alpha < 1.0f)
                    animatorList.add(ObjectAnimator.ofFloat(tile, "alpha", alpha, 1));

                // Get the current view placement
                final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                // Move the horizontal placement gradually
                ValueAnimator wLeftAnimator = ValueAnimator.ofInt(p.leftMargin, b.left);
                // The margin is the animated corner plus half the gap between the target size and
                // the current width, which keeps the tile centered in its box while it grows.
                // Example: b.left 100, b.size 300 and width 0 give a margin of 250; at width 300
                // it reaches 100.
                wLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new left placement
                            params.leftMargin = value + Math.round((b.size - params.width) / 2f);

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(wLeftAnimator);

                // Move the vertical placement gradually
                ValueAnimator wTopAnimator = ValueAnimator.ofInt(p.topMargin, b.top);
                wTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new top placement
                            params.topMargin = value + Math.round((b.size - params.height) / 2f);

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(wTopAnimator);

                // Position the width of the view gradually
                ValueAnimator wAnimator = ValueAnimator.ofInt(p.width, b.size);
                wAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new width
                            params.width = value;

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(wAnimator);

                // Position the height of the view gradually
                ValueAnimator hAnimator = ValueAnimator.ofInt(p.height, b.size);
                hAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new height
                            params.height = value;

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(hAnimator);

                // Combine the animations as a set and start the animation
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animatorList);
                set.setDuration(250);
                set.setInterpolator(new DecelerateInterpolator());
                // The cancelled flag stops a superseded move from starting the tile, or from
                // removing the newer animator from tileAnimators.
                set.addListener(new Animator.AnimatorListener()
                {
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        // Handle the ending of the animation
                        if (!cancelled)
                        {
                            // Remove the map to the animation
                            tileAnimators.remove(tile);

                            // Start the tile
                            tile.start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }
                });
                // The animator is recorded so the next layout pass or onStop can cancel it.
                this.tileAnimators.put(tile, set);
                set.start();
            }
        }
    }

    /**
     * Lays out the bounds of every video tile
     */
    private void computeTileBounds()
    {
        // Compute the landscape/portrait state and the container dimensions
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // w is the main dimension and h the cross one: width and height in landscape, swapped in
        // portrait. Every branch below works only on these two values and maps back to left and
        // top at the end.
        float w = landscape ? container.getWidth() : container.getHeight();
        float h = landscape ? container.getHeight() : container.getWidth();

        // Compute the placements for the current number of tiles
        int count = tiles.size();
        final Placement[] bounds;
        // An empty tile list or a container that has not been measured yields no placements.
        // tileBounds and tileMoved then keep whatever the previous pass stored.
        if (count == 0 || h <= 0 || w <= 0)
        {
            // No bounds
            bounds = new Placement[0];
        }
        else if (count == 1)
        {
            // A single tile is centered. Its size is limited by the cross dimension and half of the main one,
            // and cannot exceed half of the cross dimension.
            float bound = Math.min(Math.min(h, w / 2), h * .5f);
            // The three limits reduce to min(w / 2, h / 2). On 1920 × 1080 landscape the size is
            // 540, placed at left 690 and top 270, which puts its center at (960, 540).
            int stripWidth = Math.round(bound);
            int usedWidth = Math.round((h - bound) / 2);
            int usedHeight = Math.round((w - bound) / 2);

            // Prepare the tile placements
            bounds = new Placement[]{new Placement()};

            // Compute the tile position
            bounds[0].size = stripWidth;
            if (landscape)
            {
                bounds[0].left = usedHeight;
                bounds[0].top = usedWidth;
            }
            else
            {
                bounds[0].left = usedWidth;
                bounds[0].top = usedHeight;
            }
        }
        else if (count == 2)
        {
            // Two tiles are each centered in one half of the main dimension, with the same size limits
            float bound = Math.min(Math.min(h, w / 2), h * .5f);
            int stripWidth = Math.round(bound);
            int usedWidth = Math.round((h - bound) / 2);
            // Each tile is centered in its own half of the main dimension. On 1920 × 1080
            // landscape with size 540, tile 0 starts at (960 − 540) / 2 = 210, giving a center of
            // 480.
            int usedHeight = Math.round((w / 2 - bound) / 2);

            // Prepare the tile placements
            bounds = new Placement[2];

            // Compute the tile positions
            bounds[0] = new Placement();
            bounds[0].size = stripWidth;
            if (landscape)
            {
                bounds[0].left = usedHeight;
                bounds[0].top = usedWidth;
            }
            else
            {
                bounds[0].left = usedWidth;
                bounds[0].top = usedHeight;
            }

            // The second tile uses the same offset shifted by half the main dimension: 210 + 960 =
            // 1170, giving a center of 1440.
            int anchorHLeft = Math.round((w / 2 - bound) / 2 + w / 2);
            bounds[1] = new Placement();
            bounds[1].size = stripWidth;
            if (landscape)
            {
                bounds[1].left = anchorHLeft;
                bounds[1].top = usedWidth;
            }
            else
            {
                bounds[1].left = usedWidth;
                bounds[1].top = anchorHLeft;
            }
        }
        else if (count == 3)
        {
            // Three staggered tiles need 1.95 tile sizes across and 2.90 tile sizes along the main dimension.
            // The tile size is the largest one fitting both, and cannot exceed half of the cross dimension.
            float area = h;
            // With a step of 0.95 sizes, three tiles span 2 × 0.95 + 1 = 2.90 sizes along the main
            // dimension. The staggered rows span 1 + 0.95 = 1.95 sizes across it. Since h / 2 is
            // always below h / 1.95, the size works out to min(w / 2.90, h / 2). On a 1920 × 1080
            // landscape container that is min(662.1, 540) = 540.
            float stripHeight = Math.min(Math.min(area / 1.95f, w / 2.90f), area * .5f);
            float stripWidth = stripHeight * 1.95f;

            // Compute the needed horizontal and vertical gap
            float usedWidth = (h - stripWidth) / 2f;
            // These margins center the whole group. In the 1920 × 1080 example with size 540, the
            // group is 1053 across and 1566 along. That leaves 13.5 before it on the cross axis
            // and 177 before it on the main axis.
            float usedHeight = (w - 2.90f * stripHeight) / 2f;

            // The step between two consecutive tiles, which slightly overlap
            float tileStep = 0.95f * stripHeight;

            // Compute the cross offset of the staggered tiles
            float interGap = stripWidth - stripHeight;

            // Compute the bounds
            int size = Math.round(stripHeight);
            bounds = new Placement[3];
            for (int i = 0; i < bounds.length; i++)
            {
                // Compute the position of the tile
                int posHeight, posWidth;
                // Even indices sit on the offset row and odd ones on the base row, so the two
                // outer tiles share a row. The offset is 0.95 of a size, the same as the step, so
                // neighbours touch diagonally. In the 1920 × 1080 example: tile 0 lands at main
                // 177 / cross 527, tile 1 at 690 / 14 and tile 2 at 1203 / 527. The last tile ends
                // at 1743, which is 177 short of 1920.
                if (i % 2 == 0)
                {
                    // This is an even tile, use the staggered position
                    posHeight = Math.round(usedWidth + interGap);
                }
                else
                {
                    // This is an odd tile
                    posHeight = Math.round(usedWidth);
                }
                // Consecutive tiles advance by 0.95 of a size, so neighbours overlap by 5% of a
                // size along the main axis. A size of 540 gives a step of 513.
                posWidth = Math.round(i * tileStep + usedHeight);

                bounds[i] = new Placement();
                bounds[i].size = size;
                // Landscape maps the main axis to left and the cross axis to top; portrait swaps
                // them, so the row runs along the height.
                if (landscape)
                {
                    bounds[i].left = posWidth;
                    bounds[i].top = posHeight;
                }
                else
                {
                    bounds[i].left = posHeight;
                    bounds[i].top = posWidth;
                }
            }
        }
        else
        {
            // Four staggered tiles need 1.95 tile sizes across and 3.85 tile sizes along the main dimension.
            // The tile size is the largest one fitting both, and cannot exceed half of the cross dimension.
            float area = h;
            // Four tiles span 3 × 0.95 + 1 = 3.85 sizes along the main dimension. On 1920 × 1080
            // landscape, 1920 / 3.85 ≈ 498.7 is below 540. The size is therefore 499 and the group
            // fills the width exactly, with usedHeight at 0.
            float stripHeight = Math.min(Math.min(area / 1.95f, w / 3.85f), area * .5f);
            float stripWidth = stripHeight * 1.95f;

            // Compute the needed horizontal and vertical gap
            float usedWidth = (h - stripWidth) / 2f;
            float usedHeight = (w - 3.85f * stripHeight) / 2f;

            // The step between two consecutive tiles, which slightly overlap
            float tileStep = 0.95f * stripHeight;

            // Compute the cross offset of the staggered tiles
            float interGap = stripWidth - stripHeight;

            // Compute the bounds
            int size = Math.round(stripHeight);
            bounds = new Placement[4];
            for (int i = 0; i < bounds.length; i++)
            {
                // Compute the position of the tile
                int posHeight, posWidth;
                // Unlike the three-tile case, even indices use the base row here and odd ones the
                // offset row. In the 1920 × 1080 example the rows land at cross 54 and 528, and
                // the main positions at 0, 474, 948 and 1421.
                if (i % 2 == 0)
                {
                    // This is an even tile
                    posHeight = Math.round(usedWidth);
                }
                else
                {
                    // This is an odd tile, use the staggered position
                    posHeight = Math.round(usedWidth + interGap);
                }
                posWidth = Math.round(i * tileStep + usedHeight);

                bounds[i] = new Placement();
                bounds[i].size = size;
                if (landscape)
                {
                    bounds[i].left = posWidth;
                    bounds[i].top = posHeight;
                }
                else
                {
                    bounds[i].left = posHeight;
                    bounds[i].top = posWidth;
                }
            }
        }

        // Update the placements for the current video tiles
        for (int i = 0; i < bounds.length; i++)
        {
            // Get the tile at the corresponding index in the collection
            VideoFloatingView tile = tiles.get(i);

            // Flag the tiles that have been moved
            Placement bound = tileBounds.get(tile);
            // Placements are rebuilt on every pass, so a value comparison through Placement.equals
            // decides whether a tile moved. Unchanged tiles are flagged false and skipped by the
            // animation loop. Placements are matched to tiles by list index, so a tile whose index
            // changes also moves.
            if (bound == null || !bound.equals(bounds[i]))
            {
                // The bounds have changed for this place
                tileBounds.put(tile, bounds[i]);
                tileMoved.put(tile, true);
            }
            else
            {
                tileMoved.put(tile, false);
            }
        }
    }

    //endregion

    //region Sound materials

    /**
     * Adds a sound material view to the list of views
     *
     * This method will add the new sound view only if there is a sound left in the queue.
     */
    private void addSoundView()
    {
        // Check whether we can afford to add another sound view
        if (waitingEntries.size() > 0)
        {
            // Get the next available sound
            SoundManifest.SoundInfo sound = waitingEntries.remove(0);

            // Create a new sound material tile for it
            final SoundFloatingView tile = new SoundFloatingView(this, sound);
            // A tap broadcasts the sound's url to the room, plays it locally, removes the tile and
            // schedules a refill.
            tile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Get the sound material information
                    SoundManifest.SoundInfo sound = tile.getSound();

                    // Send a message for this material and play it locally
                    ConferenceManager.playSound(sound.url, null);
                    SoundPlayer.playCached(VideoConferenceActivity.this,
                                           ConferenceManager.isInConference() ? 3 : 2,
                                           sound.url);

                    // Track analytics
                    Analytics.track(VideoConferenceActivity.this, "Social", "S2V", "Sound");
                    Analytics.track(VideoConferenceActivity.this, "Social", "Play", sound.url);

                    // Remove the sound view
                    removeSoundView(tile);

                    // Schedule an attempt to re-add a new sound view
                    mainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            addSoundView();
                        }
                    }, 250 + (long)Math.floor(3 * 250 * Math.random()));
                }
            });

            // Schedule the removal of this view after a certain time frame
            final Runnable soundTimeout = new Runnable()
            {
                @Override
                public void run()
                {
                    // A timed-out tile follows the same path as a tapped one. Its refill waits 250
                    // + floor(750 × random) ms, i.e. 250 to 999 ms, and adds a tile only if the
                    // queue still holds a sound by then.
                    removeSoundView(tile);

                    // Schedule an attempt to re-add a new sound view
                    mainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            addSoundView();
                        }
                    }, 250 + (long)Math.floor(3 * 250 * Math.random()));
                }
            };

            // Add the view to the collection and schedule a timeout for it
            soundViews.add(tile);
            // The timeout is kept per tile, so removal by tap, by failed placement or in onStop
            // can cancel it.
            soundTimeouts.put(tile, soundTimeout);
            // The tile is listed before any layout. While the layout is not ready it stays in
            // soundViews and appears on the next layout pass.
            mainHandler.postDelayed(soundTimeout, soundDurationMs);

            // Relayout the sound views
            layoutSoundViews();
        }
    }

    /**
     * Removes the specified sound view from the list of views
     *
     * @param tile the tile to remove
     */
    private void removeSoundView(SoundFloatingView tile)
    {
        // Check whether the sound view must be removed
        if (soundViews.contains(tile))
        {
            // Remove the sound view from the collection
            soundViews.remove(tile);
            // The contains check above makes removal idempotent, so a tap and a timeout on the
            // same tile requeue its sound only once. The view itself stays attached until
            // layoutSoundViews fades it out.
            soundBounds.remove(tile);
            soundMoved.remove(tile);
            Runnable timeout = soundTimeouts.remove(tile);
            if (timeout != null)
                mainHandler.removeCallbacks(timeout);

            // Put the sound back in the waiting queue
            SoundManifest.SoundInfo sound = tile.getSound();
            // The primary entry returns to the head of the queue and is the next sound shown;
            // every other sound goes to the back.
            if (sound == primaryEntry)
                waitingEntries.add(0, sound);
            else
                waitingEntries.add(sound);

            // Relayout the sound views now
            layoutSoundViews();
        }
    }

    /**
     * Lays out sound materials properly in the conference container view
     */
    private void layoutSoundViews()
    {
        // Do not perform any layout if the activity is not ready
        if (!active || !layoutReady)
            return;

        // Remove all dangling views
        for (int i = 0; i < container.getChildCount(); i++)
        {
            View child = container.getChildAt(i);
            if (child instanceof SoundFloatingView)
            {
                // Get the tile
                final SoundFloatingView tile = (SoundFloatingView)child;

                // Sound tiles are removed the same way as video tiles: a tile dropped from
                // soundViews keeps its place in the container until its fade completes.
                if (!soundViews.contains(child))
                {
                    // Stop the tile
                    tile.stop();

                    // Cancel any ongoing animation if any
                    Animator oldAnimator = soundAnimators.remove(tile);
                    if (oldAnimator != null)
                        oldAnimator.cancel();

                    // Prepare the animation
                    List<Animator> animatorList = new ArrayList<>();

                    // Fade out
                    animatorList.add(ObjectAnimator.ofFloat(tile, "alpha", tile.getAlpha(), 0));

                    // Get the current view placement
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();
                    final int w = params.width, h = params.height;
                    final int l = params.leftMargin, t = params.topMargin;

                    // Resize gradually
                    ValueAnimator wWidthAnimator = ValueAnimator.ofInt(w, w * 2);
                    wWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator)
                        {
                            if (valueAnimator.isRunning())
                            {
                                // Get the current value
                                int value = (Integer)valueAnimator.getAnimatedValue();

                                // Extract the layout parameters from the view
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                                // Apply the new width
                                params.width = value;

                                // Compute the corresponding center of the view
                                params.leftMargin = l - Math.round((value - w) / 2f);

                                // Apply the layout changes
                                tile.setLayoutParams(params);
                            }
                        }
                    });
                    animatorList.add(wWidthAnimator);

                    ValueAnimator wHeightAnimator = ValueAnimator.ofInt(h, h * 2);
                    wHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator)
                        {
                            if (valueAnimator.isRunning())
                            {
                                // Get the current value
                                int value = (Integer)valueAnimator.getAnimatedValue();

                                // Extract the layout parameters from the view
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                                // Apply the new height
                                params.height = value;

                                // Compute the corresponding center of the view
                                params.topMargin = t - Math.round((value - h) / 2f);

                                // Apply the layout changes
                                tile.setLayoutParams(params);
                            }
                        }
                    });
                    animatorList.add(wHeightAnimator);

                    // Compose the animation and run it
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(animatorList);
                    set.setDuration(250);
                    set.setInterpolator(new DecelerateInterpolator());
                    // A cancelled fade leaves the view attached; only a completed fade detaches
                    // it.
                    set.addListener(new Animator.AnimatorListener()
                    {
                        private boolean cancelled = false;

                        @Override
                        public void onAnimationStart(Animator animator)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            // Handle the ending of the animation
                            if (!cancelled)
                            {
                                // Remove the map the current animation
                                soundAnimators.remove(tile);

                                // Remove the view from its parent
                                container.removeView(tile);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {
                            cancelled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {
                        }
                    });
                    this.soundAnimators.put(tile, set);
                    set.start();
                }
            }
        }

        // Re-position the views on screen as required
        placeSoundViews();

        for (final SoundFloatingView tile : soundViews)
        {
            // Only move the tiles whose placement changed
            if (soundMoved.get(tile))
            {
                // Stop the tile
                tile.stop();

                // Cancel any pending animation on the tile if any
                Animator oldAnimator = soundAnimators.remove(tile);
                if (oldAnimator != null)
                    oldAnimator.cancel();

                // Get the placement associated with the tile
                final Placement b = this.soundBounds.get(tile);

                // Prepare the placement animation
                List<Animator> animatorList = new ArrayList<>();

                // Sound tiles are appended on top of the container's children, so they draw over
                // video tiles, which are inserted at index 0.
                if (tile.getParent() == null)
                {
                    // Make the view invisible
                    tile.setAlpha(0.0f);

                    // Create layout params for the view
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    else
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.leftMargin = b.left;
                    params.topMargin = b.top;

                    // Add the view to the container
                    container.addView(tile, params);
                }

                // Fade in
                float alpha = tile.getAlpha();
                if (alpha < 1.0f)
                    animatorList.add(ObjectAnimator.ofFloat(tile, "alpha", alpha, 1));

                // Get the current view placement
                final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                // Move the horizontal placement gradually
                ValueAnimator wLeftAnimator = ValueAnimator.ofInt(p.leftMargin, b.left);
                // The centering works as for video tiles, so each sound tile grows from the center
                // of its target box.
                wLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new left placement
                            params.leftMargin = value + Math.round((b.size - params.width) / 2f);

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(wLeftAnimator);

                // Move the vertical placement gradually
                ValueAnimator wTopAnimator = ValueAnimator.ofInt(p.topMargin, b.top);
                wTopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new top placement
                            params.topMargin = value + Math.round((b.size - params.height) / 2f);

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(wTopAnimator);

                // Position the width of the view gradually
                ValueAnimator wAnimator = ValueAnimator.ofInt(p.width, b.size);
                wAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new width
                            params.width = value;

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(wAnimator);

                // Position the height of the view gradually
                ValueAnimator hAnimator = ValueAnimator.ofInt(p.height, b.size);
                hAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        if (valueAnimator.isRunning())
                        {
                            // Get the current value
                            int value = (Integer)valueAnimator.getAnimatedValue();

                            // Extract the layout parameters from the view
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tile.getLayoutParams();

                            // Apply the new height
                            params.height = value;

                            // Apply the layout changes
                            tile.setLayoutParams(params);
                        }
                    }
                });
                animatorList.add(hAnimator);

                // Combine the animations as a set and start the animation
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animatorList);
                set.setDuration(250);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new Animator.AnimatorListener()
                {
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        // Handle the ending of the animation
                        if (!cancelled)
                        {
                            // Remove the map to the animation
                            soundAnimators.remove(tile);

                            // Start the tile
                            tile.start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }
                });
                this.soundAnimators.put(tile, set);
                set.start();
            }
        }
    }

    /**
     * Positions the sound views properly on screen so that they do not overlap with video tiles
     */
    private void placeSoundViews()
    {
        // Compute the maximum dimensions for a sound box
        Resources res = getResources();
        // w and h are the usable area once a margin is taken off each side, and random positions
        // below are offset by that margin. Example: a 1080 wide container with a 20 margin gives w
        // = 1040, so a 200 box may start anywhere from left 20 to left 860.
        float margin = res.getDimension(R.dimen.toktv_videoconference_sound_margin);
        float w = (container.getWidth() - 2f * margin);
        float h = (container.getHeight() - 2f * margin);
        float boxSize = res.getDimension(R.dimen.toktv_videoconference_sound_side);

        // Iterate through the sound tiles and check if they must be moved or not
        List<SoundFloatingView> movables = new ArrayList<>();
        for (SoundFloatingView tile : soundViews)
        {
            // Get the corresponding placement
            Placement p = soundBounds.get(tile);

            // Check if the placement intersects with an used area on screen
            boolean compromised = false;
            // A stored placement is kept only while it still fits the usable area and stays at
            // least a margin away from every video tile. The fit test mirrors the random
            // placement: left − margin + size must not exceed w. For example, 860 − 20 + 200 =
            // 1040 still fits.
            if (p == null ||
                p.left - margin + p.size > w ||
                p.top - margin + p.size > h)
            {
                // The placement has not been calculated or does not fit in the layout
                compromised = true;
            }
            else
            {
                // Compare the position of the sound tile to the positions of the video tiles
                for (Placement other : tileBounds.values())
                {
                    if (distanceBetween(p, other) < margin)
                    {
                        // The sound tile is too close to a video tile
                        compromised = true;
                        break;
                    }
                }
            }

            // Check if the placement has been compromised
            if (compromised)
            {
                // The placement has been compromised, mark the tile as moved
                soundBounds.remove(tile);
                // The old placement is dropped before relocation, so it cannot block new spots.
                // Only placements of tiles that were kept, or that were already relocated in this
                // pass, count against the next attempts.
                soundMoved.put(tile, true);

                // Add the view to the list of movables
                movables.add(tile);
            }
            else
            {
                // The placement has not been compromised
                soundMoved.put(tile, false);
            }
        }

        // Relocate the tiles for which the layout has been compromised
        for (SoundFloatingView tile : movables)
        {
            // Count the placement attempts for this tile
            int added = 0;

            // Randomly attempt to place the view until it does not intersect with other view
            Placement p = new Placement();
            p.size = Math.round(boxSize);
            // Each iteration is one attempt. After 200 rejected attempts the tile gives up its
            // slot, so a crowded screen cannot keep this loop running.
            while (true)
            {
                // Compute the new position for the tile randomly
                p.left = (int)(Math.round((w - boxSize) * Math.random()) + margin);
                p.top = (int)(Math.round((h - boxSize) * Math.random()) + margin);

                // Compute the minimum distance with every other video tile and sound tile
                boolean undesirable = false;
                for (Placement other : tileBounds.values())
                {
                    if (distanceBetween(p, other) < margin)
                    {
                        undesirable = true;
                        break;
                    }
                }
                if (!undesirable)
                {
                    // Compare the new position to the positions of the other sound tiles
                    for (Placement other : soundBounds.values())
                    {
                        // Sound tiles keep twice the margin from each other, but only one margin
                        // from video tiles.
                        if (distanceBetween(p, other) < 2 * margin)
                        {
                            undesirable = true;
                            break;
                        }
                    }
                }

                // Check if we must reattempt
                if (undesirable)
                {
                    // Add an attempt to the count
                    added++;

                    // Only 200 attempts
                    if (added == 200)
                    {
                        // Do not use this placement
                        p = null;
                    }
                    else
                    {
                        continue;
                    }
                }

                // Set or clear the placement
                if (p != null)
                {
                    // The placement is stored right away, so it counts against the tiles relocated
                    // after this one.
                    soundBounds.put(tile, p);
                }
                else
                {
                    // Remove the view from the collection of views
                    soundViews.remove(tile);

                    // Remove the placement for this view
                    soundBounds.remove(tile);
                    soundMoved.remove(tile);

                    // Stop the related timeout
                    Runnable timeout = soundTimeouts.remove(tile);
                    if (timeout != null)
                        mainHandler.removeCallbacks(timeout);

                    // Put the sound back in the waiting queue
                    SoundManifest.SoundInfo sound = tile.getSound();
                    // A dropped tile goes back to the queue like a removed one, with the primary
                    // entry at the head. It leaves soundViews after layoutSoundViews has already
                    // run its dangling-view pass. A dropped tile that was already on screen is
                    // therefore faded out by a later layout pass.
                    if (sound == primaryEntry)
                        waitingEntries.add(0, sound);
                    else
                        waitingEntries.add(sound);
                }

                // Leave the loop
                break;
            }
        }
    }

    /**
     * Computes the shortest distance between the two specified boxes
     *
     * @param p1 the first box
     * @param p2 the second box
     *
     * @return the shortest distance between the two boxes
     */
    private int distanceBetween(Placement p1, Placement p2)
    {
        // Compute the relative size and the direct distance between the two centers of the boxes
        float radius1 = p1.size / 2f, radius2 = p2.size / 2f;
        // Each box is treated as a circle of diameter size around its center. The result is the
        // distance between centers minus both radii, and is negative when the circles overlap. Two
        // 100 boxes at left 0 and 150 on the same row give 150 − 100 = 50. Placed diagonally at
        // (0, 0) and (100, 100), they give round(141.4 − 100) = 41, although their corners touch.
        float left1 = p1.left + radius1, left2 = p2.left + radius2;
        float top1 = p1.top + radius1, top2 = p2.top + radius2;
        // The result is rounded to whole pixels before callers compare it with the margin.
        return (int)(Math.round(Math.sqrt(Math.pow(left2 - left1, 2) + Math.pow(top2 - top1, 2)) - radius1 - radius2));
    }

    //endregion

    //region Support classes

    /**
     * A box placement
     */
    private static class Placement
    {
        /**
         * Equality uses size, left and top, which computeTileBounds relies on to detect moved
         * tiles.
         */
        private int size;
        private int left;
        private int top;

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Placement that = (Placement)o;

            return size == that.size && left == that.left && top == that.top;
        }

        @Override
        public int hashCode()
        {
            // hashCode uses the same three fields, so equal placements hash alike.
            int result = size;
            result = 31 * result + left;
            result = 31 * result + top;
            return result;
        }
    }

    //endregion
}
