// Stand-in for WebRTC's org.webrtc.EglBase10 (the native library can't load here). See README, "Stand-ins".
package org.webrtc;

public class EglBase10 extends EglBase {
    public EglBase10(EglBase.Context sharedContext, int[] configAttributes) {
    }
}
