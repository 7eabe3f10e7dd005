package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.URLUtil;

import tv.tok.net.HttpBitmapLoader;

/**
 * An image view that shows a picture downloaded from an http(s) URL, loaded while the view is
 * attached and sized to the view, and tells a listener whether the load worked.
 */
public class WebImageView extends ImageView {

    public interface Listener {
        void onLoaded();

        void onFailed();
    }

    private Listener listener;
    private String imageUrl;
    private HttpBitmapLoader.LoadRequest request;
    private Bitmap bitmap;
    private boolean attached;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Shows the picture at the URL. Anything but an http or https URL shows nothing and reports a
     * failure.
     */
    public void setImageUrl(String url) {
        if (url != null && url.equals(imageUrl) && (bitmap != null || request != null)) {
            return;
        }
        clearImage();
        imageUrl = url;
        if (url == null || !(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
            imageUrl = null;
            if (listener != null) {
                listener.onFailed();
            }
        } else if (attached) {
            startLoad();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A picture set directly replaces any downloaded one.
        if (bm != bitmap) {
            clearImage();
            imageUrl = null;
        }
        super.setImageBitmap(bm);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (imageUrl != null && bitmap == null && request == null) {
            startLoad();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    private void startLoad() {
        int size = Math.max(Math.max(getWidth(), getHeight()), getResources().getDisplayMetrics().widthPixels / 2);
        final String url = imageUrl;
        request = HttpBitmapLoader.load(getContext(), url, size, size, new HttpBitmapLoader.BitmapCallback() {
            @Override
            public void onBitmap(String loadedUrl, Bitmap loaded) {
                request = null;
                if (!url.equals(imageUrl)) {
                    HttpBitmapLoader.release(loaded);
                    return;
                }
                bitmap = loaded;
                WebImageView.super.setImageBitmap(loaded);
                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onFailure(String failedUrl) {
                request = null;
                if (url.equals(imageUrl) && listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    private void clearImage() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (bitmap != null) {
            super.setImageBitmap(null);
            HttpBitmapLoader.release(bitmap);
            bitmap = null;
        }
    }
}
