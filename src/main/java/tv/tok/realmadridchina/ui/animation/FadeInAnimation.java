package tv.tok.realmadridchina.ui.animation;

import android.support.annotation.AnimRes;
import android.view.View;

/**
 * An animation that makes the view visible when it starts, unless reversed.
 */
public class FadeInAnimation extends AnimationTransition {

    public FadeInAnimation(View view, @AnimRes int animResId) {
        super(view, animResId);
        addStartListener(new StartListener() {
            @Override
            public void onStart(Transition transition) {
                // Makes the view visible before the animation plays; otherwise the animation would
                // run on a view that cannot be seen.
                if (!reverse) {
                    FadeInAnimation.this.view.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
