// Stand-in for WebRTC's org.webrtc.AudioSource (the native library can't load here): no audio is
// captured. See README, "Stand-ins".
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }
}
