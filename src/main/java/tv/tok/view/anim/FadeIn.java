/*
 * Fade-in show animation played from a fixed anim resource. The create overloads build it and
 * apply only the options given: a duration of zero or less and null interpolator or listeners
 * leave the defaults untouched.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

import tv.tok.R;

/**
 * Animate the showing of a view using a fade effect
 */
public class FadeIn extends ShowAnimation {
    public static BaseAnimation create(View target, long duration, Interpolator interpolator,
                                       OnStartListener startListener, OnFinishListener endListener) {
        BaseAnimation animation = new FadeIn(target);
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
     * Keeps the resource's duration and interpolator and adds only the listeners that are not
     * null.
     */
    public static BaseAnimation create(View target, OnStartListener listener, OnFinishListener endListener) {
        return create(target, 0, null, listener, endListener);
    }

    /**
     * Builds a plain fade-in with no listeners and the resource's own timing.
     */
    public static BaseAnimation create(View target) {
        return create(target, 0, null, null, null);
    }

    public FadeIn(View target) {
        super(target, R.anim.toktv_view_fade_in);
    }
}
