package tv.tok.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Makes drawables of a bitmap with rounded corners: RoundedDrawables.create(bitmap).radius(8).
 */
public class RoundedDrawables {

    private final Bitmap bitmap;

    private RoundedDrawables(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static RoundedDrawables create(Bitmap bitmap) {
        return new RoundedDrawables(bitmap);
    }

    /**
     * The drawable of the bitmap with corners of the given radius, in pixels of the bitmap.
     */
    public Drawable radius(float radius) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(null, bitmap);
        drawable.setAntiAlias(true);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
