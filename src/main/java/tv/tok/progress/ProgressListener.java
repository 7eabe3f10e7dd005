/*
 * Progress sink whose public setProgress forwards to the subclass hook onProgress. subRange maps a
 * 0–100 value into a slice of this listener's range, and combine sends one value to several
 * listeners.
 */
package tv.tok.progress;

public abstract class ProgressListener {

    protected abstract void onProgress(int progress);

    public void setProgress(int progress) {
        onProgress(progress);
    }

    public ProgressListener subRange(final int start, final int end) {
        return new ProgressListener() {
            @Override
            protected void onProgress(int progress) {
                // Scales the value into [start, end]: with start 20, end 60 and progress 50, 40 *
                // 50 / 100f is 20, so this listener receives 40.
                ProgressListener.this.setProgress(start + Math.round((end - start) * progress / 100f));
            }
        };
    }

    public static ProgressListener combine(final ProgressListener... listeners) {
        return new ProgressListener() {
            @Override
            protected void onProgress(int progress) {
                if (listeners != null && listeners.length > 0) {
                    for (ProgressListener listener : listeners) {
                        listener.onProgress(progress);
                    }
                }
            }
        };
    }

}
