/*
 * Base for hide animations: a finish listener added in the constructor makes the target INVISIBLE
 * when a run ends uncancelled. On cancel this listener leaves visibility alone.
 */
package tv.tok.view.anim;

import android.view.View;

abstract class HideAnimation extends ResourceAnimation {
    protected HideAnimation(final View target, int animResId) {
        super(target, animResId);

        addEndListener(new OnFinishListener() {
            @Override
            public void onFinish(BaseAnimation animation, boolean cancelled) {
                if (!cancelled)
                    target.setVisibility(View.INVISIBLE);
            }
        });
    }
}
