package tv.tok.util;

/**
 * Blocks a worker thread until a callback on another thread sets a result or an error.
 */
public class ResultWaiter<T> {

    private boolean done = false;
    private boolean hasResult = false;
    private T result;
    private Exception error;

    public synchronized void setResult(T result) {
        this.result = result;
        this.hasResult = true;
        this.done = true;
        notifyAll();
    }

    public synchronized void setError(Exception error) {
        this.error = error;
        this.done = true;
        notifyAll();
    }

    public synchronized void await() throws InterruptedException {
        while (!done) {
            wait();
        }
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized boolean isSuccess() {
        return done && error == null;
    }

    /**
     * True once setResult was called, even with null (as a Void callback does).
     */
    public synchronized boolean hasResult() {
        return hasResult;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getError() {
        return error;
    }
}
