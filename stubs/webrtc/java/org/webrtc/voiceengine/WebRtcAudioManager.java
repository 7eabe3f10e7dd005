// Stand-in for WebRTC's org.webrtc.voiceengine.WebRtcAudioManager (the native library can't load
// here): keeps the OpenSL ES choice; no audio is played. See README, "Stand-ins".
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
