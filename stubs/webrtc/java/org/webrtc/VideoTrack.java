// Stand-in for WebRTC's org.webrtc.VideoTrack (the native library can't load here): it keeps its
// renderers and, as a live track does, hands each new one a frame (blank: there is no media). See
// README, "Stand-ins".
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final String id;
    private boolean enabled = true;
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        boolean changed = enabled != enable;
        enabled = enable;
        return changed;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
        renderer.callbacks.renderFrame(new VideoRenderer.I420Frame(640, 480, 0));
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public String toString() {
        return "VideoTrack[" + id + (enabled ? "" : ", disabled") + "]";
    }
}
