package tv.tok.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Custom version of an image view that can tint its image with one color.
 */
public class ImageView extends AppCompatImageView {

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Paints the image's visible pixels in the given color.
     */
    public void setTokTvColorFilter(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void clearTokTvColorFilter() {
        clearColorFilter();
    }

    /**
     * Back to the plain look, for views that are recycled: no tint, full opacity.
     */
    public void reset() {
        clearTokTvColorFilter();
        setAlpha(1.0f);
    }
}
