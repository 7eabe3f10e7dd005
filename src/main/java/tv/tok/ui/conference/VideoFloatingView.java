/*
 * Floating bubble that hosts a caller-supplied view inside its container, with a circular progress
 * bar and a loader overlay. setContent moves the given view into the container. setLoading shows
 * the loader and starts a pulse that animates the bar's progress color to its border color and
 * back in 500 ms, repeating until loading is turned off.
 */
package tv.tok.ui.conference;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import tv.tok.R;
import tv.tok.view.CircularProgressBar;

class VideoFloatingView extends FloatingView {

    private FrameLayout container;
    private CircularProgressBar progressBar;
    /**
     * Colors read from the bar at construction. The pulse always runs between these two, so
     * calling end() on it leaves the bar at its last keyframe, progressColor.
     */
    private int progressColor;
    private int borderColor;
    private View content;
    private View loader;
    private Animator loopAnimator;
    private boolean loading = false;

    public VideoFloatingView(Context ctx) {
        super(ctx, R.layout.toktv_activity_videoconference_video);
        this.container = (FrameLayout)findViewById(R.id.toktv_container);
        this.progressBar = (CircularProgressBar)findViewById(R.id.toktv_progress);
        this.loader = findViewById(R.id.toktv_loader);
        this.progressColor = progressBar.getProgressColor();
        this.borderColor = progressBar.getBorderColor();
        this.loading = false;
    }

    /**
     * Passing the same view does nothing, and null only removes the current view. A view that
     * still has a parent cannot be added elsewhere, so it is detached from any previous ViewGroup
     * first.
     */
    public void setContent(View view) {
        if (view != content) {
            if (content != null) {
                container.removeView(content);
            }
            content = view;
            if (content != null) {
                ViewParent parent = content.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(content);
                }
                this.container.addView(content);
            }
        }
    }

    public void setProgress(float progress) {
        this.progressBar.setProgress(progress);
    }

    /**
     * Acts only on a change, so repeated calls with the same value neither restart nor stop the
     * pulse.
     */
    public void setLoading(boolean loading) {
        if (loading != this.loading) {
            this.loading = loading;
            if (this.loading) {
                this.loader.setVisibility(View.VISIBLE);
                this.startLoop();
            } else {
                this.loader.setVisibility(View.INVISIBLE);
                this.stopLoop();
            }
        }
    }

    /**
     * Clears any previous pulse before building a new one, so at most one color animator is
     * referenced at a time.
     */
    private void startLoop() {
        if (loopAnimator != null) {
            loopAnimator.end();
            loopAnimator = null;
        }
        // Three keyframes take the color there and back. ArgbEvaluator blends each channel
        // separately rather than interpolating the packed int, which would produce garbage hues.
        ObjectAnimator colorAnim = ObjectAnimator.ofInt(progressBar, "progressColor", progressColor, borderColor, progressColor);
        colorAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Loops only while loading is still on and this animator is still the current one.
                // setLoading(false) clears loading before calling stopLoop(), so the end fired by
                // end() does not restart the pulse.
                if (loading && animation == loopAnimator) {
                    loopAnimator = null;
                    startLoop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        colorAnim.setDuration(500);
        loopAnimator = colorAnim;
        colorAnim.start();
    }

    /**
     * end() rather than cancel() leaves the bar on the final keyframe, its original progress
     * color.
     */
    private void stopLoop() {
        if (loopAnimator != null) {
            loopAnimator.end();
            loopAnimator = null;
        }
    }
}
