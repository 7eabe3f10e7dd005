package tv.tok;

import android.content.Context;

import tv.tok.conference.ConferenceManager;

/**
 * Lends the microphone to push-to-talk recording: a call's microphone is muted while a voice
 * message records, and its earlier state comes back afterwards.
 */
public class MicManager {

    private static final MicManager instance = new MicManager();

    private boolean suspended;
    private boolean wasMuted;

    public static MicManager getInstance() {
        return instance;
    }

    /**
     * Called at SDK start: nothing is suspended then.
     */
    public synchronized void initialize(Context context) {
        suspended = false;
    }

    public synchronized void suspendForCall() {
        if (!suspended && ConferenceManager.isInConference()) {
            wasMuted = ConferenceManager.isMicMuted();
            ConferenceManager.setMicMuted(true);
            suspended = true;
        }
    }

    public synchronized void resumeFromCall() {
        if (suspended) {
            suspended = false;
            ConferenceManager.setMicMuted(wasMuted);
        }
    }
}
