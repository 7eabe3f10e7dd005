/*
 * Pop-out hide animation played from a fixed anim resource. The create factory applies only the
 * options given: a duration of zero or less and null interpolator or listeners keep the resource
 * defaults.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

import tv.tok.R;

/**
 * Animate the hiding of a view using a pop effect
 */
public class PopOut extends HideAnimation {
    public static BaseAnimation create(View target, long duration, Interpolator interpolator,
                             OnStartListener listener, OnFinishListener endListener) {
        BaseAnimation animation = new PopOut(target);
        if (duration > 0)
            animation.setDuration(duration);

        if (interpolator != null)
            animation.setInterpolator(interpolator);

        if (listener != null)
            animation.addStartListener(listener);

        if (endListener != null)
            animation.addEndListener(endListener);
        return animation;
    }

    /**
     * Builds a plain pop-out with no listeners and the resource's own timing.
     */
    public static BaseAnimation create(View target) {
        return create(target, 0, null, null, null);
    }

    public PopOut(View target) {
        super(target, R.anim.toktv_view_pop_out);
    }
}
