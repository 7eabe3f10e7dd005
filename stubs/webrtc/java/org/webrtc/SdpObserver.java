// Stand-in for WebRTC's org.webrtc.SdpObserver (the native library can't load here). See README, "Stand-ins".
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
