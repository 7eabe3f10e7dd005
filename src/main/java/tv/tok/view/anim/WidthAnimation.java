/*
 * Animates the target's layout width from one value to another. A ValueAnimator interpolates
 * between the two widths, and its evaluator rounds each value, writes it into the target's layout
 * params and sets them again. It then reports progress to update listeners. The animator listener
 * forwards start and end to the base notify methods. Without a set duration or interpolator, it
 * uses a duration from resources and an accelerate-decelerate interpolator.
 */
package tv.tok.view.anim;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import tv.tok.R;

public class WidthAnimation extends BaseAnimation {

    /**
     * Applies only the options given: a duration above zero, and an interpolator and listeners
     * that are not null.
     */
    public static BaseAnimation create(View target, int fromWidth, int toWidth, long duration,
                                       Interpolator interpolator, OnStartListener startListener,
                                       OnFinishListener endListener) {
        BaseAnimation animation = new WidthAnimation(target, fromWidth, toWidth);
        if (duration > 0)
            animation.setDuration(duration);

        if (interpolator != null)
            animation.setInterpolator(interpolator);

        if (startListener != null)
            animation.addStartListener(startListener);

        if (endListener != null)
            animation.addEndListener(endListener);

        return animation;
    }

    /**
     * Keeps the default duration and interpolator chosen in start().
     */
    public static BaseAnimation create(View target, int fromWidth, int toWidth,
                                       OnStartListener startListener, OnFinishListener endListener) {
        return create(target, fromWidth, toWidth, 0, null, startListener, endListener);
    }

    private ValueAnimator animator;
    /**
     * Set by cancel() before animator.cancel(), so the end callback passes true to finish
     * listeners. start() clears it for each run.
     */
    protected boolean cancelled;

    private int fromWidth;
    private int toWidth;

    public WidthAnimation(View target, int fromWidth, int toWidth) {
        super(target);
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
    }

    @Override
    public void start() {
        cancelled = false;
        // The target must already have layout params. One params object is read per run and then
        // changed on every frame.
        final ViewGroup.LayoutParams  layoutParams = target.getLayoutParams();
        animator = ValueAnimator.ofObject(new FloatEvaluator() {
            @Override
            public Float evaluate(float fraction, Number startValue, Number endValue) {
                float value = super.evaluate(fraction, startValue, endValue);
                // Example: animating from 100 to 200, a value of 149.6 sets the width to 150.
                layoutParams.width = Math.round(value);
                // Setting the params again makes the view request a layout, so the new width takes
                // effect.
                target.setLayoutParams(layoutParams);
                notifyUpdate(fraction);
                return value;
            }
        }, fromWidth, toWidth);

        animator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                notifyStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                notifyEnd(cancelled);
            }

            // A cancelled ValueAnimator also calls onAnimationEnd, so cancellation is reported
            // there through the flag.
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        if (duration > 0)
            animator.setDuration(duration);
        else
            animator.setDuration(target.getResources().getInteger(R.integer.toktv_view_expand_collapse_duration));

        if (interpolator != null)
            animator.setInterpolator(interpolator);
        else
            animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.start();
    }

    @Override
    public void cancel() {
        // Does nothing before the first start().
        if (animator != null) {
            cancelled = true;
            animator.cancel();
        }
    }
}
