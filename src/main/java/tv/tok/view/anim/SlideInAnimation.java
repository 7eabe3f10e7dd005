package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Animate the showing of a view using a slide effect
 */
public class SlideInAnimation extends ShowAnimation {

    /**
     * Create a new in animation
     * @param target target view
     * @param direction direction of the animation (bottom or top)
     * @param duration duration of the animation
     * @param interpolator interpolator of the animation
     * @param startListener animation start callback
     * @param endListener animation end callback
     */
    public static BaseAnimation create(View target, SlideDirection direction, long duration,
                                       Interpolator interpolator, OnStartListener startListener,
                                       OnFinishListener endListener) {

        // A duration of zero or less keeps the duration from the direction's XML resource. A null
        // interpolator or null listeners are not registered.
        BaseAnimation animation = new SlideInAnimation(target, direction);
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

    public static BaseAnimation create(View target, SlideDirection direction) {
        return create(target, direction, 0, null, null, null);
    }

    /**
     * The direction picks the in-animation resource, and the view becomes VISIBLE when the slide
     * starts.
     */
    public SlideInAnimation(View target, SlideDirection direction) {
        super(target, direction.getInAnimResId());
    }
}
