/*
 * Paints one bitmap, decoded from a layout attribute, behind the children of a frame layout so
 * that it covers the whole view, cropped and aligned to the chosen horizontal and vertical
 * anchors. The constructors read the bitmap and the anchors. Each layout pass that changes the
 * size recomputes a source crop in the bitmap and a destination equal to the view bounds, and
 * draw() paints that crop before the normal drawing. Nothing is painted until such a layout has
 * run.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.tok.realmadridchina.Styleables;

public class BackgroundImageLayout extends FrameLayout {

    private enum HorizontalAnchor { LEFT, CENTER, RIGHT }
    private enum VerticalAnchor { TOP, CENTER, BOTTOM }

    /**
     * Null when attribute 0 is absent or the resource cannot be decoded; layout and drawing then
     * skip the image.
     */
    private Bitmap backgroundBitmap;
    private VerticalAnchor verticalAnchor = VerticalAnchor.CENTER;
    private HorizontalAnchor horizontalAnchor = HorizontalAnchor.CENTER;
    /**
     * Part of the bitmap to show, in bitmap pixels; stays null until updateBitmapRects runs, and
     * draw() checks for that.
     */
    private Rect srcRect;
    private Rect dstRect;

    public BackgroundImageLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public BackgroundImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    /**
     * Attribute 0 is the image resource, 1 the horizontal anchor and 2 the vertical anchor; anchor
     * values 1, 2 and 3 mean start, centre and end, and any other value keeps the centre default.
     */
    private void readAttributes(Context context, AttributeSet attrs) {

        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, Styleables.Styleable.BackgroundImageLayout);

        if (styledAttributes.hasValue(0))
            backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), styledAttributes.getResourceId(0,0));

        // A view group's draw() is skipped unless it says it draws, and the bitmap is painted there.
        if (backgroundBitmap != null)
            setWillNotDraw(false);

        if (styledAttributes.hasValue(2)) {
            int verticalAnchor = styledAttributes.getInt(2, 2);
            if (verticalAnchor == 1)
                this.verticalAnchor = VerticalAnchor.TOP;
            else if (verticalAnchor == 2)
                this.verticalAnchor = VerticalAnchor.CENTER;
            else if (verticalAnchor == 3)
                this.verticalAnchor = VerticalAnchor.BOTTOM;
        }

        if (styledAttributes.hasValue(1)) {
            int horizontalAnchor = styledAttributes.getInt(1, 2);
            if (horizontalAnchor == 1)
                this.horizontalAnchor = HorizontalAnchor.LEFT;
            else if (horizontalAnchor == 2)
                this.horizontalAnchor = HorizontalAnchor.CENTER;
            else if (horizontalAnchor == 3)
                this.horizontalAnchor = HorizontalAnchor.RIGHT;
        }

        styledAttributes.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The rectangles depend only on the size, so they are rebuilt only when the bounds
        // changed.
        if (changed) {
            updateBitmapRects(r - l, b - t);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        // Painted first, so super.draw lays the view's own background, if any, and the children on
        // top of the image.
        if (backgroundBitmap != null && srcRect != null && dstRect != null)
            canvas.drawBitmap(backgroundBitmap, srcRect, dstRect, null);

        super.draw(canvas);
    }

    /**
     * Picks a scale that makes the bitmap cover the view in both directions, then cuts out the
     * bitmap area that maps onto the view at that scale. Example: a 1000x500 view over an 800x800
     * bitmap gives factors 1.25 and 0.625, so 1.25 wins and the crop is 800x400. With a centred
     * vertical anchor, top is round(400/2) = 200, so rows 200 to 600 are stretched over the view.
     */
    private void updateBitmapRects(int availableWidth, int availableHeight) {

        if (backgroundBitmap != null) {

            int bitmapWidth = backgroundBitmap.getWidth();
            int bitmapHeight = backgroundBitmap.getHeight();

            // Stays 1 when the bitmap already exceeds the view both ways, so it is cropped but
            // never shrunk.
            float resizeFactor;

            // Test if the image needs to be resized
            if (availableWidth <= bitmapWidth && availableHeight <= bitmapHeight)
                resizeFactor = 1;
            else
                resizeFactor = Math.max((float)availableWidth / bitmapWidth, (float)availableHeight / bitmapHeight);

            // Determine the source rectangle that can fit in the view with scaling factor
            int croppedWidth = Math.round(availableWidth / resizeFactor);
            int croppedHeight = Math.round(availableHeight / resizeFactor);

            int left, top;

            // Apply the horizontal anchor to the source rectangle
            switch (horizontalAnchor) {
                case LEFT:
                    left = 0;
                    break;
                case CENTER:
                    left = Math.round((bitmapWidth - croppedWidth) / 2f);
                    break;
                case RIGHT:
                    left = bitmapWidth - croppedWidth;
                    break;
                default:
                    left = 0;
            }

            // Apply the vertical anchor to the source rectangle
            switch (verticalAnchor) {
                case TOP:
                    top = 0;
                    break;
                case CENTER:
                    top = Math.round((bitmapHeight - croppedHeight) / 2f);
                    break;
                case BOTTOM:
                    top = bitmapHeight - croppedHeight;
                    break;
                default:
                    top = 0;
            }

            this.srcRect = new Rect(left, top, croppedWidth + left, croppedHeight + top);
            this.dstRect = new Rect(0, 0, availableWidth, availableHeight);
        }
    }
}
