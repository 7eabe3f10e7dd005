// Stand-in for WebRTC's org.webrtc.VideoSource (the native library can't load here): it holds the
// capturer that feeds it; no frames flow. See README, "Stand-ins".
package org.webrtc;

public class VideoSource {
    private CameraCapturer capturer;

    VideoSource(CameraCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
        capturer = null;
    }
}
