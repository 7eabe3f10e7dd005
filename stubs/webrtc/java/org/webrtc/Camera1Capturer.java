// Stand-in for WebRTC's org.webrtc.Camera1Capturer (the native library can't load here). See README, "Stand-ins".
package org.webrtc;

public class Camera1Capturer extends CameraCapturer {
    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        super(cameraName, eventsHandler);
    }
}
