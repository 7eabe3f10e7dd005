/*
 * Common base for the view animations: it holds the target view, an optional duration and
 * interpolator, and three listener lists. Subclasses implement start() and cancel() and call
 * notifyStart, notifyUpdate and notifyEnd from their underlying animation's callbacks. Each notify
 * method walks its list while holding that list's lock, the same lock its add method takes. The
 * add and set methods return this so calls can be chained.
 */
package tv.tok.view.anim;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAnimation {
    public interface OnUpdateListener {
        void onUpdate(BaseAnimation animation, float progress);
    }

    public interface OnStartListener {
        void onStart(BaseAnimation animation);
    }

    public interface OnFinishListener {
        void onFinish(BaseAnimation animation, boolean cancelled);
    }

    protected final List<OnStartListener> startListeners = new ArrayList<OnStartListener>();
    protected final List<OnUpdateListener> updateListeners = new ArrayList<OnUpdateListener>();
    protected final List<OnFinishListener> finishListeners = new ArrayList<OnFinishListener>();

    /**
     * Zero means no duration was set, and subclasses then keep the resource's duration or a
     * default read from resources.
     */
    protected long duration = 0;
    /**
     * Null means none was set, and subclasses then keep the resource's interpolator or their own
     * default.
     */
    protected Interpolator interpolator = null;

    protected View target;

    protected BaseAnimation(View target) {
        this.target = target;
    }

    public BaseAnimation addStartListener(OnStartListener listener) {
        synchronized (startListeners) {
            startListeners.add(listener);
        }
        return this;
    }

    public BaseAnimation addUpdateListener(OnUpdateListener listener) {
        synchronized (updateListeners) {
            updateListeners.add(listener);
        }
        return this;
    }

    /**
     * Registers a finish listener, and notifyEnd passes each one the flag saying whether the run
     * was cancelled.
     */
    public BaseAnimation addEndListener(OnFinishListener listener) {
        synchronized (finishListeners) {
            finishListeners.add(listener);
        }
        return this;
    }

    public BaseAnimation setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public BaseAnimation setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    protected void notifyStart() {
        synchronized (startListeners) {
            for (OnStartListener listener : startListeners)
                listener.onStart(this);
        }
    }

    protected void notifyUpdate(float progress) {
        synchronized (updateListeners) {
            for (OnUpdateListener listener : updateListeners) {
                listener.onUpdate(this, progress);
            }
        }
    }

    /**
     * Listeners run in registration order, so listeners added in a subclass constructor, such as
     * HideAnimation's, run before those added later by the create factories.
     */
    protected void notifyEnd(boolean cancelled) {
        synchronized (finishListeners) {
            for (OnFinishListener listener : finishListeners)
                listener.onFinish(this, cancelled);
        }
    }

    public abstract void start();

    public abstract void cancel();
}
