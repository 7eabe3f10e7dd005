/*
 * Shows WebRTC video frames in a TextureView: each frame is passed to an EglRenderer, which draws
 * onto the view's SurfaceTexture once the platform has created it. Before drawing, every frame
 * updates the tracked frame size and rotation under a lock. Size changes are posted to the main
 * thread to re-measure the view and, when the hardware scaler is on, to shrink the texture buffer
 * to the visible part of the frame. init must run on the main thread before frames arrive, and the
 * surface callbacks create and tear down the EGL surface in step with the texture.
 */
package tv.tok.conference.janus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoRenderer;

import tv.tok.TokTvConfig;

/**
 * Display the video stream on a TextureView.
 */
public class VideoTextureRenderer extends TextureView
        implements TextureView.SurfaceTextureListener, VideoRenderer.Callbacks
{
    /**
     * Texture supplied by the platform; it is null before it becomes available and after it is
     * destroyed, and updateSurfaceSize reads it to resize its buffer.
     */
    SurfaceTexture surfaceTexture;
    /**
     * The frame fields are written on the frame thread and read on the main thread, so they are
     * only touched inside lock.
     */
    private boolean firstFrameReported;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    /**
     * Texture buffer size as last set or reported; zero when the scaler is off or a size cannot be
     * computed yet.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean hardwareScalerEnabled;
    /**
     * Log prefix taken from the view id's resource name, or empty.
     */
    private final String resourceName;
    private final RendererCommon.VideoLayoutMeasure layoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private final EglRenderer renderer;
    private RendererCommon.RendererEvents rendererEvents;
    private final Object lock = new Object();
    private String id;

    /**
     * Registers itself for surface events; init must still be called before frames are drawn.
     */
    public VideoTextureRenderer(Context context, String id) {
        super(context);
        this.id = id;
        this.resourceName = this.getResourceName();
        this.renderer = new EglRenderer(this.resourceName);
        this.setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    /**
     * Resets the frame state so the next frame is reported both as the first and as a resolution
     * change, then sets up the EGL renderer with the shared context.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        ThreadUtils.checkIsOnMainThread();
        this.rendererEvents = rendererEvents;
        synchronized(this.lock) {
            this.frameWidth = 0;
            this.frameHeight = 0;
            this.frameRotation = 0;
            this.firstFrameReported = false;
        }

        this.renderer.init(sharedContext, configAttributes, drawer);
    }

    public void release() {
        this.renderer.release();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        ThreadUtils.checkIsOnMainThread();
        this.hardwareScalerEnabled = enabled;
        this.updateSurfaceSize();
    }

    public void setMirror(boolean mirror) {
        this.renderer.setMirror(mirror);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        ThreadUtils.checkIsOnMainThread();
        this.layoutMeasure.setScalingType(scalingType);
    }

    public void setFpsReduction(float fps) {
        this.renderer.setFpsReduction(fps);
    }

    /**
     * Called for each incoming frame on whatever thread delivers it; the bookkeeping is done
     * before the frame is handed to the renderer for drawing.
     */
    public void renderFrame(VideoRenderer.I420Frame frame) {
        this.onFrame(frame);
        this.renderer.renderFrame(frame);
    }

    /**
     * Lets layoutMeasure size the view from the frame; before the first frame, width and height
     * are 0.
     */
    protected void onMeasure(int widthSpec, int heightSpec) {
        ThreadUtils.checkIsOnMainThread();
        Point size;
        synchronized(this.lock) {
            size = this.layoutMeasure.measure(widthSpec, heightSpec, this.frameWidth, this.frameHeight);
        }

        this.setMeasuredDimension(size.x, size.y);
        this.logD("onMeasure(). New size: " + size.x + "x" + size.y);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ThreadUtils.checkIsOnMainThread();
        // The renderer gets the view's aspect ratio so it can fit the frame to it.
        this.renderer.setLayoutAspectRatio((float)(right - left) / (float)(bottom - top));
        this.updateSurfaceSize();
    }

    /**
     * With the hardware scaler on and both sizes known, this picks the part of the frame that
     * matches the view's aspect ratio, capped at the view size, as the texture buffer size, and
     * the GPU scales it up. Example: view 1000x500 (ratio 2.0) and frame 640x480 (ratio 1.33); the
     * frame is not wider, so the buffer is 640 by 640/2.0 = 320. Otherwise the stored size is
     * zeroed, so the next computed size always differs and gets applied.
     */
    private void updateSurfaceSize() {
        ThreadUtils.checkIsOnMainThread();
        synchronized(this.lock) {
            if (this.hardwareScalerEnabled && this.frameWidth != 0 && this.frameHeight != 0 && this.getWidth() != 0 && this.getHeight() != 0) {
                float layoutAspectRatio = (float)this.getWidth() / (float)this.getHeight();
                // True when the frame is wider than the view; the frame height is then kept and
                // the width cut to match.
                boolean frameAspectRatio = (float)this.frameWidth / (float)this.frameHeight > layoutAspectRatio;
                int drawnFrameWidth;
                int drawnFrameHeight;
                if (frameAspectRatio) {
                    drawnFrameWidth = (int)((float)this.frameHeight * layoutAspectRatio);
                    drawnFrameHeight = this.frameHeight;
                } else {
                    drawnFrameWidth = this.frameWidth;
                    drawnFrameHeight = (int)((float)this.frameWidth / layoutAspectRatio);
                }

                // The buffer request is never larger than the view itself.
                drawnFrameWidth = Math.min(this.getWidth(), drawnFrameWidth);
                drawnFrameHeight = Math.min(this.getHeight(), drawnFrameHeight);
                this.logD("updateSurfaceSize. Layout size: " + this.getWidth() + "x" + this.getHeight() + ", frame size: " + this.frameWidth + "x" + this.frameHeight + ", requested surface size: " + drawnFrameWidth + "x" + drawnFrameHeight + ", old surface size: " + this.surfaceWidth + "x" + this.surfaceHeight);
                if (drawnFrameWidth != this.surfaceWidth || drawnFrameHeight != this.surfaceHeight) {
                    this.surfaceWidth = drawnFrameWidth;
                    this.surfaceHeight = drawnFrameHeight;
                    if (this.surfaceTexture != null) {
                        this.surfaceTexture.setDefaultBufferSize(drawnFrameWidth, drawnFrameHeight);
                    }
                }
            } else {
                this.surfaceHeight = this.surfaceWidth = 0;
            }

        }
    }

    /**
     * Falls back to an empty prefix when the view id has no resource entry.
     */
    private String getResourceName() {
        try {
            return this.getResources().getResourceEntryName(this.getId()) + ": ";
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * Reports the first frame once per init, and any change in rotated size or rotation. The
     * events get the unrotated size plus rotation, while the stored size is the rotated one used
     * for layout.
     */
    private void onFrame(VideoRenderer.I420Frame frame) {
        synchronized(this.lock) {
            if (!this.firstFrameReported) {
                this.firstFrameReported = true;
                this.logD("Reporting first rendered frame.");
                if (this.rendererEvents != null) {
                    this.rendererEvents.onFirstFrameRendered();
                }
            }

            if (this.frameWidth != frame.rotatedWidth() || this.frameHeight != frame.rotatedHeight() || this.frameRotation != frame.rotationDegree) {
                this.logD("Reporting frame resolution changed size:" + frame.width + "x" + frame.height + " with rotation " + frame.rotationDegree);
                if (this.rendererEvents != null) {
                    this.rendererEvents.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
                }

                this.frameWidth = frame.rotatedWidth();
                this.frameHeight = frame.rotatedHeight();
                this.frameRotation = frame.rotationDegree;
                // Resizing and relayout assert they are on the main thread, so they are posted
                // from the frame thread.
                this.post(new Runnable() {
                    public void run() {
                        VideoTextureRenderer.this.updateSurfaceSize();
                        VideoTextureRenderer.this.requestLayout();
                    }
                });
            }

        }
    }

    private void logD(String string) {
        TokTvConfig.logDebug(".TextureViewRenderer", this.resourceName +" ID: "+id+". " + string);
    }

    // TextureView.SurfaceTextureListener

    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Once the texture exists, the renderer can create its EGL surface on it; the stored size
        // is then rechecked against the scaler.
        this.surfaceTexture = texture;
        ThreadUtils.checkIsOnMainThread();
        this.renderer.createEglSurface(this.surfaceTexture);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.updateSurfaceSize();
    }

    /**
     * Only records the new size; no buffer recalculation happens here.
     */
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        ThreadUtils.checkIsOnMainThread();
        this.logD("onSurfaceTextureSizeChanged: size: " + width + " x " + height);
    }

    /**
     * Blocks the main thread until the renderer has released its EGL surface, so no draw is left
     * pointing at the texture once it goes away.
     */
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        ThreadUtils.checkIsOnMainThread();
        final CountDownLatch completionLatch = new CountDownLatch(1);
        this.renderer.releaseEglSurface(new Runnable() {
            public void run() {
                completionLatch.countDown();
            }
        });
        ThreadUtils.awaitUninterruptibly(completionLatch);
        this.surfaceTexture = null;
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    /**
     * Nothing to do per drawn frame.
     */
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
