// Stand-in for WebRTC's org.webrtc.EglBase14 (the native library can't load here). See README, "Stand-ins".
package org.webrtc;

import android.os.Build;

public class EglBase14 extends EglBase {
    public EglBase14(EglBase.Context sharedContext, int[] configAttributes) {
    }

    public static boolean isEGL14Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
