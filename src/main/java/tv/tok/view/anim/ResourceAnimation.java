/*
 * Plays a view animation loaded from an anim resource on the target view. Each start() reloads the
 * resource, so settings from an earlier run do not carry over, and overrides duration and
 * interpolator only if they were set. The Animation callbacks are forwarded to the base notify
 * methods. The end callback passes the cancelled flag, which cancel() sets before cancelling.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class ResourceAnimation extends BaseAnimation {
    private Animation animation;
    private int animResId;
    /**
     * Protected so ShowAnimation's start listener can read it. start() resets it for each run.
     */
    protected boolean cancelled;

    public ResourceAnimation(View target, int animResId) {
        super(target);
        this.animResId = animResId;
    }

    @Override
    public void start() {
        cancelled = false;
        animation = AnimationUtils.loadAnimation(target.getContext(), animResId);
        if (duration > 0)
            animation.setDuration(duration);

        if (interpolator != null)
            animation.setInterpolator(interpolator);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                notifyStart();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {/*ignored*/}

            @Override
            public void onAnimationEnd(Animation animation) {
                notifyEnd(cancelled);
            }
        });
        target.startAnimation(animation);
    }

    @Override
    public void cancel() {
        // Does nothing before the first start().
        if (animation != null) {
            cancelled = true;
            animation.cancel();
        }
    }
}
