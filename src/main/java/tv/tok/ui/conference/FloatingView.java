/*
 * Makes an inflated layout drift around the position where it was started and gently pulse in
 * size, until it is stopped. start() records the current left and top margins as a fixed origin,
 * then launches three independent chains: horizontal, vertical and scale. When a leg ends
 * naturally, its listener builds a new leg in the opposite direction with a fresh random offset
 * and duration. The `animators` list holds every leg that has started and not yet finished, and it
 * is also the lock for the `running` flag. stop() clears the flag and cancels those legs so no
 * chain continues. The view must already carry MarginLayoutParams when start() runs.
 */
package tv.tok.ui.conference;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;

class FloatingView extends FrameLayout {

    /**
     * Legs that have started but not yet ended or been cancelled; stop() drains it, and its
     * monitor also guards reads and writes of running.
     */
    private final List<Animator> animators = new ArrayList<Animator>();
    /**
     * True between start() and stop(); each leg's end callback checks it to decide whether the
     * chain continues.
     */
    private boolean running = false;

    /**
     * Captured once in start(); every drift target is measured from this origin rather than from
     * the current margin, so the view swings around a fixed point instead of wandering away.
     */
    private int originLeft;
    private int originTop;

    public FloatingView(Context ctx, int resId) {
        super(ctx);
        LayoutInflater.from(ctx).inflate(resId, this, true);
    }

    /**
     * Calling this again while running does nothing, so chains are never doubled.
     */
    public void start() {
        synchronized (animators) {
            if (!running) {
                running = true;

                // determine origin position
                ViewGroup.MarginLayoutParams lp = (MarginLayoutParams)getLayoutParams();
                originLeft = lp.leftMargin;
                originTop = lp.topMargin;

                animateHorizontal(true);
                animateVertical(true);
                animateScale(true);
            }
        }
    }

    /**
     * Each animator is removed before it is cancelled. Cancelling fires this view's listener
     * callbacks on the same thread, which re-enter the same monitor. Because running is already
     * false, the end callback starts no new leg.
     */
    public void stop() {
        synchronized (animators) {
            if (running) {
                running = false;

                // cancel animations
                while (animators.size() > 0) {
                    Animator animator = animators.remove(0);
                    animator.cancel();
                }
            }
        }
    }

    /**
     * Animates leftMargin from its current value to originLeft minus (left) or plus a random
     * offset between float_min and float_max. For example, with origin 100, min 4, max 12 and a
     * random value of 0.5, the offset is 8, so the target is 92 when moving left. The next leg
     * flips direction, so the view crosses the origin to the other side.
     */
    void animateHorizontal(final boolean left) {
        Resources res = getResources();
        final float min = res.getDimension(R.dimen.toktv_videoconference_float_min);
        final float max = res.getDimension(R.dimen.toktv_videoconference_float_max);
        final float offset = min + (float)((max - min) * Math.random());
        // floor(1000 * random) is 0 to 999, so each leg lasts 1500 to 2499 ms.
        long duration = 1500 + (long)Math.floor(1000 * Math.random());

        ValueAnimator animator = ValueAnimator.ofFloat(
                ((MarginLayoutParams)getLayoutParams()).leftMargin,
                left ? originLeft - offset : originLeft + offset);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                // Margins are written only while the animator reports running. Calling
                // setLayoutParams on every frame requests a new layout, so the margin change
                // actually moves the view.
                if (anim.isRunning()) {
                    MarginLayoutParams lp = (MarginLayoutParams)getLayoutParams();
                    lp.leftMargin = Math.round((float)anim.getAnimatedValue());
                    setLayoutParams(lp);
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(new LoopAnimatorListener() {
            @Override
            public void restart() {
                animateHorizontal(!left);
            }
        });
        animator.start();
    }

    /**
     * Same scheme as animateHorizontal, applied to topMargin; up targets a smaller top margin,
     * which moves the view higher.
     */
    final void animateVertical(final boolean up) {
        Resources res = getResources();
        final float min = res.getDimension(R.dimen.toktv_videoconference_float_min);
        final float max = res.getDimension(R.dimen.toktv_videoconference_float_max);
        final float offset = min + (float)((max - min) * Math.random());
        long duration = 1500 + (long)Math.floor(1000 * Math.random());

        ValueAnimator animator = ValueAnimator.ofFloat(
                ((MarginLayoutParams)getLayoutParams()).topMargin,
                up ? originTop - offset : originTop + offset);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                if (anim.isRunning()) {
                    MarginLayoutParams lp = (MarginLayoutParams)getLayoutParams();
                    lp.topMargin = Math.round((float)anim.getAnimatedValue());
                    setLayoutParams(lp);
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addListener(new LoopAnimatorListener() {
            @Override
            public void restart() {
                animateVertical(!up);
            }
        });
        animator.start();
    }

    /**
     * The scale offset is 0.005 to 0.025. For example, a random value of 0.5 gives 0.015, so a
     * smaller leg targets 0.985 on both axes. Each leg starts from the current scale, so
     * consecutive legs join without a jump.
     */
    final void animateScale(final boolean smaller) {
        final float offset = (float)(0.02f * Math.random()) + 0.005f;
        long duration = 1500 + (long)Math.floor(1000 * Math.random());

        // This local list only groups the two axis animators for the set and shadows the tracked
        // field.
        List<Animator> animators = new ArrayList<Animator>();
        animators.add(ObjectAnimator.ofFloat(this, "scaleX", getScaleX(), smaller ? 1.0f - offset : 1.0f + offset));
        animators.add(ObjectAnimator.ofFloat(this, "scaleY", getScaleY(), smaller ? 1.0f - offset : 1.0f + offset));
        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(animators);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        // The listener sits on the AnimatorSet, so the shared list tracks the set as a whole, and
        // stop() cancels both axes through it.
        animator.addListener(new LoopAnimatorListener() {
            @Override
            public void restart() {
                animateScale(!smaller);
            }
        });
        animator.start();
    }

    // tracks running animators and restarts the loop while the view is running
    private abstract class LoopAnimatorListener implements Animator.AnimatorListener {

        /**
         * Registers the leg as soon as it starts, so stop() can find and cancel it.
         */
        @Override
        public void onAnimationStart(Animator animator) {
            synchronized (animators) {
                animators.add(animator);
            }
        }

        /**
         * The next leg is built while the lock is still held. Its own start callback re-enters the
         * same Java monitor on this thread, which is allowed because Java monitors are reentrant.
         */
        @Override
        public void onAnimationEnd(Animator animator) {
            synchronized (animators) {
                animators.remove(animator);
                if (running) {
                    restart();
                }
            }
        }

        /**
         * A cancelled leg is forgotten without restarting. When stop() triggered the cancel, the
         * animator was already removed, so this remove finds nothing.
         */
        @Override
        public void onAnimationCancel(Animator animator) {
            synchronized (animators) {
                animators.remove(animator);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        /**
         * Implemented by each chain to launch the next leg in the opposite direction.
         */
        public abstract void restart();
    }
}
