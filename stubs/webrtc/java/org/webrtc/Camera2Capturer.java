// Stand-in for WebRTC's org.webrtc.Camera2Capturer (the native library can't load here). See README, "Stand-ins".
package org.webrtc;

import android.content.Context;

public class Camera2Capturer extends CameraCapturer {
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler);
    }
}
