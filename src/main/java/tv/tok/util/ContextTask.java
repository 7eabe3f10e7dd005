package tv.tok.util;

import android.content.Context;
import android.util.Log;

/**
 * A Runnable for a background thread of the SDK: it names the thread and logs what execute throws.
 */
public abstract class ContextTask implements Runnable {

    private final String threadName;

    /**
     * The context only ties the task to its caller's scope; the task body uses its own.
     */
    public ContextTask(Context context, String threadName) {
        this.threadName = threadName;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName(threadName);
        try {
            execute();
        } catch (Throwable t) {
            Log.e(threadName, "unexpected error in background task", t);
        }
    }

    protected abstract void execute();
}
