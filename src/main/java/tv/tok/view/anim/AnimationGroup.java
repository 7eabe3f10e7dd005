/*
 * Runs a set of BaseAnimation objects together and reports a single start and end to its own
 * listeners. start() fires the group start listeners and attaches one shared finish listener to
 * each member. It then starts every member. The shared listener counts finish callbacks, whether
 * or not they report cancellation, and fires the group end listeners when the count equals the
 * member count taken at start. An empty group reports its end straight after its start.
 */
package tv.tok.view.anim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnimationGroup {
    public interface OnGroupStartListener {
        void onStart(AnimationGroup g);
    }

    public interface OnGroupEndListener {
        void onEnd(AnimationGroup g);
    }

    private final List<BaseAnimation> animations = new ArrayList<BaseAnimation>();
    private final List<OnGroupStartListener> startListeners = new ArrayList<OnGroupStartListener>();
    private final List<OnGroupEndListener> endListeners = new ArrayList<OnGroupEndListener>();
    /**
     * Members that already carry the shared finish listener. A second start() therefore does not
     * register it again, which would make each finish count twice.
     */
    private final Set<BaseAnimation> attached = new HashSet<BaseAnimation>();
    private int finishedCount = 0;
    private int expectedCount = 0;

    private final BaseAnimation.OnFinishListener endListener = new BaseAnimation.OnFinishListener() {
        @Override
        public void onFinish(BaseAnimation animation, boolean cancelled) {
            // Example: three members give expectedCount 3, and the third finish callback raises
            // finishedCount to 3 and fires the end listeners once.
            if (++finishedCount == expectedCount)
                notifyEnd();
        }
    };

    public AnimationGroup add(BaseAnimation animation) {
        synchronized (animations) {
            animations.add(animation);
        }
        return this;
    }

    public AnimationGroup addEndListener(OnGroupEndListener listener) {
        synchronized (endListeners) {
            endListeners.add(listener);
        }
        return this;
    }

    protected void notifyStart() {
        synchronized (startListeners) {
            for (OnGroupStartListener listener : startListeners)
                listener.onStart(this);
        }
    }

    protected void notifyEnd() {
        synchronized (endListeners) {
            for (OnGroupEndListener listener : endListeners)
                listener.onEnd(this);
        }
    }

    public void start() {
        notifyStart();
        final int size = animations.size();
        if (size > 0) {

            // The shared listener's count is reset for this run.
            finishedCount = 0;
            expectedCount = size;

            // All members get the listener before any of them starts, so a member that finishes
            // during its own start() is still counted.
            for (BaseAnimation animation : animations)
                if (attached.add(animation))
                    animation.addEndListener(endListener);

            for (BaseAnimation animation : animations)
                animation.start();

        } else {
            // With no members no finish callback would ever arrive, so the end listeners fire at
            // once.
            notifyEnd();
        }
    }
}
