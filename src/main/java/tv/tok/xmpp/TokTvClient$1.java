package tv.tok.xmpp;

/**
 * <p/>
 * stop runnable to be scheduled
 */
class TokTvClient$1 implements Runnable {
    final /* synthetic */ TokTvClient this$0;

    TokTvClient$1(final TokTvClient this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        // Stops the whole client when the scheduled task fires.
        this.this$0.stopClient();
    }
}
