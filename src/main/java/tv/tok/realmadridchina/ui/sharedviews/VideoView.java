/*
 * A VideoView that reads the video's pixel size on a background thread before handing the URI to
 * the platform player, then measures itself to that aspect ratio. setVideoURI records the latest
 * URI in sourceUri. The worker and the main-thread callback both compare against it, so results
 * for a URI replaced in the meantime are dropped. videoWidth and videoHeight are written only on
 * the main thread, and onMeasure reads them.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import java.util.HashMap;

public class VideoView extends android.widget.VideoView {

    /**
     * Shared by all instances to deliver metadata results on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Uri sourceUri;
    private int videoWidth;
    private int videoHeight;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoView(Context context) {
        super(context);
    }

    @Override
    public void setVideoURI(final Uri uri) {
        // Setting the same URI again does nothing. For a new URI, the platform player receives it
        // only after the metadata attempt finishes, even when that attempt fails.
        if (sourceUri == null || !sourceUri.equals(uri)) {
            sourceUri = uri;
            new Thread() {
                @Override
                public void run() {
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    int detectedWidth = 0;
                    int detectedHeight = 0;
                    // If another URI was set before this thread ran, the read is skipped and the
                    // size stays 0.
                    if (uri.equals(sourceUri)) {
                        try {
                            metaRetriever.setDataSource(uri.toString(), new HashMap<String, String>());
                            detectedWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            detectedHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        } catch (Throwable t) {
                            Log.e("RMC.VideoView", "unable to detect video size", t);
                            detectedWidth = 0;
                            detectedHeight = 0;
                        }
                    }
                    final int width = detectedWidth;
                    final int height = detectedHeight;
                    // release() declares IOException from API 29 on.
                    try {
                        metaRetriever.release();
                    } catch (java.io.IOException e) {
                        Log.e("RMC.VideoView", "unable to release the retriever", e);
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (uri.equals(sourceUri)) {
                                videoWidth = width;
                                videoHeight = height;
                                invalidate();
                                setSuperVideoURI(uri);
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * setVideoURI is overridden, so this helper reaches the platform implementation from inside
     * the anonymous Runnable.
     */
    private void setSuperVideoURI(Uri uri) {
        super.setVideoURI(uri);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for AT_MOST and EXACTLY, and uses the video size only
        // when the spec is UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares aspect ratios without division: a video wider than the
            // space shrinks the height, and a taller one shrinks the width. Example: a 1920x1080
            // video in 1000x1000 gives height 1000*1080/1920 = 562.
            if (videoWidth * height > videoHeight * width) {
                height = width * videoHeight / videoWidth;
            } else if (videoWidth * height < videoHeight * width) {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
