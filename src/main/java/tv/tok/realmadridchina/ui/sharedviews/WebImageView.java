/*
 * An ImageView that downloads an http or https image through HttpBitmapLoader while attached, and
 * releases the bitmap when detached. Attach, detach, first layout and setImageUrl all funnel into
 * updateImage. It starts a load only when a URL is set, nothing is held and no load is running,
 * and it clears a held image once detached. Load callbacks compare the URL with the current
 * imageUrl, so late results for an old URL are released instead of shown. Subclasses can transform
 * the bitmap in processBitmap and free that copy in onBitmapReplaced.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;

import tv.tok.realmadridchina.net.HttpBitmapLoader;

public class WebImageView extends ImageView {

    public interface ImageListener {
        void onImageLoaded();
        void onImageLoadFailed();
    }

    /**
     * Non-null while a download is pending, which keeps updateImage from starting a second one.
     */
    private HttpBitmapLoader.Request imageTask;
    private String imageUrl = null;
    private boolean attached = false;
    private int viewWidth = 0;
    private int viewHeight = 0;

    private Bitmap bitmap = null;
    /**
     * The bitmap actually shown; it is the same object as bitmap unless processBitmap returns a
     * new one.
     */
    private Bitmap scaledBitmap;

    private ImageListener listener = null;

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // Only the first non-empty layout records the size; later resizes do not trigger a new
        // load.
        if (viewWidth == 0 && viewHeight == 0 && width > 0 && height > 0) {
            viewWidth = width;
            viewHeight = height;
            updateImage();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Detaching with a bitmap held clears it, so reattaching downloads the image again.
        updateImage();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        updateImage();
    }

    private void updateImage() {
        if (bitmap == null) {
            if (imageUrl != null && attached && imageTask == null) {
                startLoad();
            }
        } else if (!attached) {
            clearImage();
        }
    }

    public void setListener(ImageListener listener) {
        this.listener = listener;
    }

    public void setImageUrl(String url) {
        // Strings that are not http or https URLs become null, so setting one clears the current
        // image.
        if (url != null && !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            url = null;
        }
        if (imageUrl != null) {
            // The same URL returns early, keeping the image that is loaded or loading.
            if (imageUrl.equals(url)) {
                return;
            }
            clearImage();
        }
        imageUrl = url;
        updateImage();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    private void startLoad() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth;
        int screenHeight;
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        // The decode limit is 1.5 times the laid-out size but never below half the screen.
        // Example: a 300x200 view on a 1080x1920 screen gives max(450, 540) = 540 by max(300, 960)
        // = 960. Before layout, the view size is 0, so the half-screen minimum applies.
        int minWidth = screenWidth / 2;
        int minHeight = screenHeight / 2;
        int maxWidth = Math.max(Math.round(viewWidth * 1.5f), minWidth);
        int maxHeight = Math.max(Math.round(viewHeight * 1.5f), minHeight);
        imageTask = HttpBitmapLoader.load(getContext(), imageUrl, maxWidth, maxHeight, new HttpBitmapLoader.BitmapCallback() {

            @Override
            public void onLoaded(String url, Bitmap bitmap) {
                imageTask = null;
                if (bitmap != null) {
                    // A bitmap for a URL that is no longer current goes back to the loader instead
                    // of being shown.
                    if (url.equals(imageUrl)) {
                        WebImageView.this.bitmap = bitmap;
                        WebImageView.this.scaledBitmap = processBitmap(WebImageView.this.bitmap);
                        setImageBitmap(WebImageView.this.scaledBitmap);
                        if (listener != null) {
                            listener.onImageLoaded();
                        }
                    } else {
                        HttpBitmapLoader.release(bitmap);
                    }
                    postInvalidate();
                } else {
                    onFailure(url);
                }
            }

            @Override
            public void onFailure(String url) {
                imageTask = null;
                if (url.equals(WebImageView.this.imageUrl) && WebImageView.this.listener != null) {
                    WebImageView.this.listener.onImageLoadFailed();
                }
            }
        });
    }

    private void clearImage() {
        setImageBitmap(null);
        if (imageTask != null) {
            imageTask.cancel();
            imageTask = null;
        }

        if (bitmap != null) {
            HttpBitmapLoader.release(bitmap);
            // onBitmapReplaced gets scaledBitmap only when processBitmap produced a separate
            // object; the original always returns to HttpBitmapLoader.
            if (scaledBitmap != null && scaledBitmap != bitmap) {
                onBitmapReplaced(scaledBitmap);
            }
            bitmap = null;
            scaledBitmap = null;
        }
    }

    protected Bitmap processBitmap(Bitmap bitmap) {
        return bitmap;
    }

    protected void onBitmapReplaced(Bitmap bitmap) {
    }
}
