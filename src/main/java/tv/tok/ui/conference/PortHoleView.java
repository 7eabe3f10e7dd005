/*
 * Draws a solid color overlay with a transparent circle cut out of its centre, so content behind
 * the view shows through a round window. The color and inset come from the standard android color
 * and padding attributes. onSizeChanged renders the mask into a bitmap the size of the view, and
 * onDraw just copies that bitmap onto the canvas.
 */
package tv.tok.ui.conference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class PortHoleView extends View
{
    /**
     * Fill color; it defaults to transparent, which makes the overlay invisible.
     */
    private int color;
    /**
     * Inset that shrinks the hole; it is subtracted twice from the radius.
     */
    private float padding;
    private Bitmap maskBitmap;

    public PortHoleView(Context context)
    {
        super(context);
        color = Color.TRANSPARENT;
    }

    public PortHoleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.readAttributes(attrs);
    }

    public PortHoleView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.readAttributes(attrs);
    }

    @TargetApi(21)
    public PortHoleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.readAttributes(attrs);
    }
    
    private void readAttributes(AttributeSet attrs)
    {
        // TypedArray indices follow this array's order: 0 is color, 1 is padding.
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, new int[]{ android.R.attr.color, android.R.attr.padding });
        color = a.getColor(0, Color.TRANSPARENT);
        padding = a.getDimension(1, 0);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // A zero-sized view keeps no bitmap, so onDraw draws nothing.
        if(w > 0 && h > 0)
        {
            // The hole fits the shorter side. For example, w=200, h=300 and padding=10 give 200/2
            // − 20 = 80.
            float radius = Math.min(w, h) / 2.0f - padding * 2.0f;
            Paint paint = new Paint();
            // CLEAR sets the circle's pixels to fully transparent, punching the hole through the
            // filled color.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setAntiAlias(true);

            // A new bitmap is made on each size change; the previous one is simply replaced.
            maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(maskBitmap);
            maskCanvas.drawColor(color);
            maskCanvas.drawCircle(w / 2.0f, h / 2.0f, radius, paint);
        }
        else
        {
            maskBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(maskBitmap != null)
        {
            canvas.drawBitmap(maskBitmap, 0, 0, null);
        }
    }
}
