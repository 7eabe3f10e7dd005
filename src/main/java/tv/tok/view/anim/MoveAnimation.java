/*
 * Moves the target view by a fixed offset (dx, dy) from wherever the view stands when start()
 * runs. A ValueAnimator runs from 0 to 1, and its evaluator sets the view's x and y for each
 * computed value before reporting progress to update listeners. Its listener forwards start and
 * end to the base notify methods. Without a set duration or interpolator, it uses a duration from
 * resources and a linear interpolator.
 */
package tv.tok.view.anim;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import tv.tok.R;

public class MoveAnimation extends BaseAnimation {

    private ValueAnimator animator;
    /**
     * Set by cancel() before animator.cancel(), which still leads to onAnimationEnd, so finish
     * listeners receive true. start() clears it for each run.
     */
    protected boolean cancelled;

    private float dx;
    private float dy;

    public MoveAnimation(View target, float dx, float dy) {
        super(target);
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public void start() {
        cancelled = false;
        // The starting position is captured per run, so a second start() moves a further dx and dy
        // from wherever the view then is.
        final float startX = target.getX();
        final float startY = target.getY();

        animator = ValueAnimator.ofObject(new FloatEvaluator() {
            @Override
            public Float evaluate(float fraction, Number startValue, Number endValue) {
                float value = super.evaluate(fraction, startValue, endValue);
                // Example: starting at x 100 with dx 50, a value of 0.5 puts the view at x 125.
                target.setX(startX + dx * value);
                target.setY(startY + dy * value);
                notifyUpdate(fraction);
                return value;
            }
        }, 0f, 1f);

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
            animator.setDuration(target.getResources().getInteger(R.integer.toktv_view_move_def_duration));

        if (interpolator != null)
            animator.setInterpolator(interpolator);
        else
            animator.setInterpolator(new LinearInterpolator());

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
