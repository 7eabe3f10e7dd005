/*
 * Extends a texture renderer so that WebRTC first-frame and resolution-change events reach a
 * RendererListener given at construction. It also holds a video track and a second renderer;
 * updateSurfaceSize detaches that renderer from the track.
 */
package tv.tok.conference.janus;

import android.content.Context;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class JanusVideoRenderer extends VideoTextureRenderer implements RendererCommon.RendererEvents {

    public interface RendererListener {
        void onFirstFrame(JanusVideoRenderer renderer);

        void onResolutionChanged(JanusVideoRenderer renderer, int width, int height, int rotation);
    }

    private VideoRenderer renderer2 = null;
    private VideoTrack videoTrack = null;

    /**
     * May be null; each callback checks it before forwarding, so events are then dropped silently.
     */
    private RendererListener listener = null;

    public JanusVideoRenderer(Context context, String tag, RendererListener listener) {
        super(context, tag);
        this.listener = listener;
    }

    public void setVideoRenderer(VideoRenderer track) {
        this.renderer2 = track;
    }

    public void setVideoTrack(VideoTrack track) {
        this.videoTrack = track;
    }

    /**
     * Does nothing unless both setVideoTrack and setVideoRenderer have been given non-null values;
     * otherwise it removes renderer2 from videoTrack.
     */
    public void updateSurfaceSize() {
        if (this.videoTrack != null && this.renderer2 != null) {
            this.videoTrack.removeRenderer(renderer2);
        }
    }

    @Override
    public void onFirstFrameRendered() {
        if (listener != null) {
            listener.onFirstFrame(this);
        }
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (listener != null) {
            listener.onResolutionChanged(this, videoWidth, videoHeight, rotation);
        }
    }

}
