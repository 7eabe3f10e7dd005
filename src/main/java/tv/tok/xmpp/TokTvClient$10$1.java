/*
 * Runnable that, when run, passes the captured callback of a TokTvClient$10 operation to
 * TokTvClient.completeSuccess.
 */
package tv.tok.xmpp;

class TokTvClient$10$1 implements Runnable {
    final /* synthetic */ TokTvClient$10 this$1;

    TokTvClient$10$1(final TokTvClient$10 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        TokTvClient.completeSuccess(this.this$1.this$0, this.this$1.val$callback);
    }
}
