/*
 * Base for view transitions: subclasses implement start and call notifyStart and notifyEnd, which
 * run the registered listeners in the order they were added. The view, duration and interpolator
 * are package fields that subclasses read when starting.
 */
package tv.tok.realmadridchina.ui.animation;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for a view transition that notifies start and end listeners.
 */
public abstract class Transition {

    private final List<StartListener> startListeners = new ArrayList<>();
    private final List<Object> tags = new ArrayList<>();
    private final List<EndListener> endListeners = new ArrayList<>();

    /* Package */ View view;
    /* package */ long duration = 0;
    /* package */ Interpolator interpolator = null;

    /* package */ Transition(View view) {
        this.view = view;
    }

    public Transition addStartListener(StartListener listener) {
        synchronized (startListeners) {
            startListeners.add(listener);
        }
        // Returns this so listener registrations can be chained.
        return this;
    }

    public Transition addEndListener(EndListener listener) {
        synchronized (this.endListeners) {
            endListeners.add(listener);
        }
        return this;
    }

    public abstract void start();

    /* package */ void notifyStart() {
        // Each list is locked while it is iterated and while it is appended to, so an addition
        // from another thread waits until notification finishes.
        synchronized (startListeners) {
            for (StartListener listener : startListeners) {
                listener.onStart(this);
            }
        }
    }

    /* package */ void notifyEnd(boolean reverse) {
        synchronized (endListeners) {
            for (EndListener listener : endListeners) {
                listener.onEnd(this, reverse);
            }
        }
    }

    public interface EndListener {
        public void onEnd(Transition transition, boolean reverse);
    }

    public interface StartListener {
        public void onStart(Transition transition);
    }
}
