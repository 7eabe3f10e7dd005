package tv.tok;

/**
 * Told when a call starts and ends.
 */
public interface StartStopListener {

    void onStart();

    void onStop();
}
