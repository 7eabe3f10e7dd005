/*
 * Process-wide registry keeping one progress holder per group name and a list of observers per
 * group, all guarded by one static lock. A producer acquires the group's holder and reports into
 * it. The holder records the value and relays it to every observer registered for that group, and
 * an observer that registers late gets the last recorded value at once. Releasing drops the
 * holder, while observer lists stay until their entries are removed one by one.
 */
package tv.tok.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressRegistry {

    private static final Object lock = new Object();
    private static final Map<String, ProgressHolder> trackers = new HashMap<String, ProgressHolder>();
    private static final Map<String, List<ProgressListener>> listeners = new HashMap<String, List<ProgressListener>>();

    /**
     * Returns the existing holder for the group or creates one, so every caller acquiring the same
     * group before a release shares one instance and one progress value.
     */
    public static ProgressListener acquire(String group) {
        synchronized (lock) {
            ProgressHolder tracker = trackers.get(group);
            if (tracker == null) {
                tracker = new ProgressHolder(group);
                trackers.put(group, tracker);
            }
            return tracker;
        }
    }

    public static void release(String group, ProgressListener listener) {
        synchronized (lock) {
            ProgressHolder tracker = trackers.get(group);
            // Only the instance handed out by acquire removes the entry; any other listener, or a
            // group already released, leaves the map unchanged.
            if (tracker != null && tracker == listener) {
                trackers.remove(group);
            }
        }
    }

    public static void addListener(String group, ProgressListener listener) {
        synchronized (lock) {
            List<ProgressListener> list = listeners.get(group);
            if (list == null) {
                list = new ArrayList<ProgressListener>();
                listeners.put(group, list);
            }
            // A duplicate registration is ignored, so a listener is notified once per update.
            if (!list.contains(listener)) {
                list.add(listener);
            }
            ProgressHolder tracker = trackers.get(group);
            // Replays the holder's current progress right away; with no active holder the listener
            // waits for the next update. The callback runs while the lock is held.
            if (tracker != null) {
                listener.setProgress(tracker.getProgress());
            }
        }
    }

    public static void removeListener(String group, ProgressListener listener) {
        synchronized (lock) {
            List<ProgressListener> list = listeners.get(group);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    private static class ProgressHolder extends ProgressListener {

        private String key;
        private int progress;

        public ProgressHolder(String key) {
            this.key = key;
        }

        @Override
        protected void onProgress(int progress) {
            // Uses the registry's static lock, so storing the value and walking the observer list
            // cannot interleave with addListener or removeListener changing that list.
            synchronized (lock) {
                this.progress = progress;
                List<ProgressListener> list = listeners.get(key);
                if (list != null) {
                    for (ProgressListener listener : list) {
                        listener.setProgress(progress);
                    }
                }
            }
        }

        public int getProgress() {
            return progress;
        }

    }

}
