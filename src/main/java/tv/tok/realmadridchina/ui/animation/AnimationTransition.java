/*
 * Transition that loads an animation resource each time start runs and applies any duration or
 * interpolator set on the base class. It forwards the animation's start and end callbacks to the
 * Transition listeners.
 */
package tv.tok.realmadridchina.ui.animation;

import android.support.annotation.AnimRes;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * A {@link Transition} that plays an animation resource on the view.
 */
public class AnimationTransition extends Transition {

    private int animationId;
    private Animation animation;

    /* Package */ boolean reverse;

    AnimationTransition(View view, @AnimRes int animationId) {
        super(view);
        this.animationId = animationId;
    }

    @Override
    public void start() {
        // Cleared on every start and passed to end listeners; subclasses such as the fade classes
        // read it to decide whether to change visibility.
        reverse = false;
        this.animation = AnimationUtils.loadAnimation(view.getContext(), animationId);
        // A duration of 0, the default, keeps the duration defined in the resource.
        if (duration > 0) {
            animation.setDuration(duration);
        }
        if (interpolator != null) {
            animation.setInterpolator(interpolator);
        }

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                notifyStart();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                notifyEnd(reverse);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(animation);
    }
}
