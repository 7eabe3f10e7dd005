// Stand-in for WebRTC's org.webrtc.MediaCodecVideoEncoder (the native library can't load here):
// no hardware encoder is used, so H264 is never offered. See README, "Stand-ins".
package org.webrtc;

public class MediaCodecVideoEncoder {
    public static boolean isH264HwSupported() {
        return false;
    }
}
