package tv.tok.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultWaiterTest {

    @Test
    public void aVoidResultFromAnotherThreadCountsAsAResult() throws Exception {
        final ResultWaiter<Void> waiter = new ResultWaiter<Void>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                waiter.setResult(null);
            }
        }).start();
        waiter.await();
        assertTrue(waiter.isSuccess() && waiter.hasResult());
    }

    @Test
    public void anErrorIsDoneButNoSuccess() throws Exception {
        ResultWaiter<String> waiter = new ResultWaiter<String>();
        Exception error = new Exception("refused");
        waiter.setError(error);
        waiter.await();
        assertTrue(waiter.isDone());
        assertFalse(waiter.isSuccess() || waiter.hasResult());
        assertSame(error, waiter.getError());
    }
}
