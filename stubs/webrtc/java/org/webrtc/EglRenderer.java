// Stand-in for WebRTC's org.webrtc.EglRenderer (the native library can't load here): keeps the
// render settings and the target surface, draws nothing. See README, "Stand-ins".
package org.webrtc;

public class EglRenderer {
    private final String name;
    private EglBase.Context sharedContext;
    private Object surface;
    private boolean mirror;
    private float fpsReduction = Float.POSITIVE_INFINITY;
    private float layoutAspectRatio;
    private int framesReceived;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.sharedContext = sharedContext;
    }

    public void release() {
        sharedContext = null;
        surface = null;
    }

    public void createEglSurface(Object surfaceTexture) {
        surface = surfaceTexture;
    }

    public void releaseEglSurface(Runnable completionCallback) {
        surface = null;
        completionCallback.run();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setFpsReduction(float fps) {
        fpsReduction = fps;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    public void renderFrame(VideoRenderer.I420Frame frame) {
        framesReceived++;
    }
}
