// Stand-in for WebRTC's org.webrtc.CameraEnumerator (the native library can't load here). See README, "Stand-ins".
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);
}
