/*
 * Image view that tints its drawable by multiplying it with a colour, given as attribute 0 or
 * through setAppColorFilter. It also dims itself while touched when attribute 1 gives a pressed
 * alpha between 0 and 1, remembering the alpha on press and restoring it on release or cancel.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import tv.tok.realmadridchina.Styleables;
import tv.tok.realmadridchina.util.ResourceHelper;

/**
 * Improves the base ImageView with ColorFilter and pressed state handling.
 */
public class ImageView extends AppCompatImageView {

    /**
     * -1 means no pressed effect; any value outside 0 to 1 also disables it in dispatchTouchEvent.
     */
    private float pressedAlpha = -1;
    private float defaultAlpha = 1;

    /**
     * Built without attributes, so there is no tint and no pressed effect.
     */
    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
    }

    public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, Styleables.Styleable.ImageView);

        if (styledAttributes.hasValue(0)) {
            int color = styledAttributes.getColor(0, 0);
            setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }

        if (styledAttributes.hasValue(1))
            pressedAlpha = styledAttributes.getFloat(1, -1);

        styledAttributes.recycle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (pressedAlpha >= 0 && pressedAlpha <= 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Saved at each press so that an alpha set by code before the touch comes back
                    // on release.
                    defaultAlpha = getAlpha();
                    setAlpha(pressedAlpha);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setAlpha(defaultAlpha);
                    break;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Sets a ColorFilter that multiplies the image, pixel by pixel,
     * with the given color.
     *
     * @param color The ARGB color to set
     */
    public void setAppColorFilter(int color) {
        setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    public void setImageResource(int imageRes) {
        // Resource id 0 clears the image instead of looking up a drawable.
        if (imageRes == 0)
            setImageDrawable(null);
        else
            setImageDrawable(ResourceHelper.getDrawable(getContext(), imageRes));
    }
}
