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
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        setImageDrawable(RoundedDrawables.create(square).radius(side / 2f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, as large as the parent allows
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }
}
