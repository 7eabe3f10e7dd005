// Stand-in for WebRTC's org.webrtc.RendererCommon (the native library can't load here): the
// renderer callbacks and the layout measure of a video view. See README, "Stand-ins".
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public interface GlDrawer {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Measures a video view: it fills what the parent allows, and keeps the frame's aspect when fitting. */
    public static class VideoLayoutMeasure {
        private ScalingType scalingType = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            this.scalingType = scalingType;
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0
                    || scalingType == ScalingType.SCALE_ASPECT_FILL) {
                return new Point(maxWidth, maxHeight);
            }
            float aspect = frameWidth / (float) frameHeight;
            Point size = new Point(maxWidth, maxHeight);
            if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.EXACTLY) {
                size.x = Math.min(maxWidth, Math.round(maxHeight * aspect));
            }
            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
                size.y = Math.min(maxHeight, Math.round(size.x / aspect));
            }
            return size;
        }
    }
}
