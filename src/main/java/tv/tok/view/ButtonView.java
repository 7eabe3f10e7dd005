package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A round picture filling the overlay button, such as the user's avatar shown for a moment.
 */
public class ButtonView extends android.widget.ImageView {

    public ButtonView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setPicture(Bitmap picture) {
        setImageDrawable(RoundedDrawables.create(picture).radius(Math.min(picture.getWidth(), picture.getHeight()) / 2f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, as large as the parent allows
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }
}
