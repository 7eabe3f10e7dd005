/*
 * Base for show animations: a start listener added in the constructor makes the target VISIBLE
 * when the animation begins, unless this run was already cancelled.
 */
package tv.tok.view.anim;

import android.view.View;

abstract class ShowAnimation extends ResourceAnimation {

    protected ShowAnimation(View target, int animResId) {
        super(target, animResId);

        addStartListener(new OnStartListener() {
            @Override
            public void onStart(BaseAnimation animation) {
                if (!cancelled)
                    target.setVisibility(View.VISIBLE);
            }
        });
    }
}
