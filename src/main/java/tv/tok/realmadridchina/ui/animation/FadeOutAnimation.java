/*
 * Animation transition that, through an end listener registered at construction, sets the view
 * INVISIBLE once the animation ends, unless the end is reported as reversed.
 */
package tv.tok.realmadridchina.ui.animation;

import android.support.annotation.AnimRes;
import android.view.View;

/**
 * An animation that hides the view when it ends, unless reversed.
 */
public class FadeOutAnimation extends AnimationTransition {

    public FadeOutAnimation(View view, @AnimRes int animResId) {
        super(view, animResId);
        addEndListener(new EndListener() {
            @Override
            public void onEnd(Transition transition, boolean reverse) {
                if (!reverse) {
                    FadeOutAnimation.this.view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
