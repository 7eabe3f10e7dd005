// Stand-in for WebRTC's org.webrtc.CameraCapturer (the native library can't load here): reports
// the camera opening and closing to its handler; no camera is opened and no frames are captured.
// See README, "Stand-ins".
package org.webrtc;

public abstract class CameraCapturer implements CameraVideoCapturer {
    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private boolean capturing;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    public void startCapture(int width, int height, int framerate) {
        if (!capturing) {
            capturing = true;
            if (eventsHandler != null) {
                eventsHandler.onCameraOpening(cameraName);
            }
        }
    }

    public void stopCapture() {
        if (capturing) {
            capturing = false;
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }
    }

    public void dispose() {
        stopCapture();
    }
}
