// Stand-in for WebRTC's org.webrtc.AudioTrack (the native library can't load here): a track that
// can be switched on and off, with no audio. See README, "Stand-ins".
package org.webrtc;

public class AudioTrack {
    private final String id;
    private boolean enabled = true;

    AudioTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        boolean changed = enabled != enable;
        enabled = enable;
        return changed;
    }

    public boolean enabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "AudioTrack[" + id + (enabled ? "" : ", disabled") + "]";
    }
}
