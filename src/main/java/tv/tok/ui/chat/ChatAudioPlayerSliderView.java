/*
 * Draws a horizontal audio progress bar, showing a slider over it while playback runs. Callers set
 * the color, a position fraction and the playing state, and each setter redraws. onLayout derives
 * the bar width and slider height from the view size and marks the size valid; onDraw draws
 * nothing until that has happened.
 */
package tv.tok.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import tv.tok.R;

/**
 * Shows a progress bar with a slider.
 */
public class ChatAudioPlayerSliderView extends View {

    private float barHeight;
    private float sliderWidth;
    private float sliderHeight;
    private Paint sliderPaint;
    private Paint barPaint;
    private Paint progressPaint;
    private RectF barRect;
    private RectF progressRect;
    private RectF sliderRect;
    private float position;
    private float barWidth;
    /**
     * Stays false until a layout with a positive size that is wider than tall, so onDraw skips
     * drawing until then.
     */
    private boolean sizeValid;
    private int viewHeight;
    private int viewWidth;
    private boolean playing;

    public ChatAudioPlayerSliderView(Context context) {
        super(context);
        init(context);
    }

    public ChatAudioPlayerSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatAudioPlayerSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        sizeValid = false;

        playing = false;

        Resources res = context.getResources();

        barRect = new RectF();
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setStyle(Paint.Style.FILL);

        progressRect = new RectF();
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);

        barHeight = res.getDimension(R.dimen.toktv_chat_audioplayer_bar_height);

        sliderWidth = res.getDimension(R.dimen.toktv_chat_audioplayer_slider_width);
        sliderRect = new RectF();
        sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setStyle(Paint.Style.FILL);

        position = 0.0f;
    }

    /**
     * The bar and slider use the given color; the progress part keeps its RGB but with alpha 0x40,
     * about a quarter opaque.
     */
    public void setSliderColor(int color) {
        sliderPaint.setColor(color);
        barPaint.setColor(color);
        progressPaint.setColor((0x00ffffff & color) | 0x40000000);
        invalidate();
    }

    /**
     * Used as a fraction of the bar width, 0 at the start and 1 at the end; it is not clamped.
     */
    public void setSliderPosition(float position) {
        this.position = position;
        invalidate();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes are recomputed only when the bounds change, so the cached values hold between
        // layouts.
        if (changed) {
            viewWidth = (right - left);
            viewHeight = (bottom - top);
            if (viewWidth <= 0 || viewHeight <= 0 || viewWidth <= viewHeight) {
                sizeValid = false;
                return;
            }

            // The bar is narrower than the view by one slider width, leaving half a slider on each
            // side so the slider stays inside at 0 and at 1.
            barWidth = (float) viewWidth - sliderWidth;
            sliderHeight = 0.9f * (float) viewHeight;

            sizeValid = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!sizeValid) {
            return;
        }

        // This equals half the slider width, centring the bar across the view.
        final float x = ((float) viewWidth - barWidth) / 2.0f;
        final float y = ((float) viewHeight - barHeight) / 2.0f;

        if (playing) {
            // With a 200 wide view and a 10 wide slider, the bar is 190 wide from x = 5; position
            // 0.5 gives sx = 5 + 95 - 5 = 95, a slider from 95 to 105 centred at 100.
            final float sx = x + position * barWidth - sliderWidth / 2.0f;
            final float sy = ((float) viewHeight - sliderHeight) / 2.0f;

            // The played part from the bar start to the slider's left edge uses the full color;
            // the remainder uses the translucent progress paint.
            barRect.set(x, y, sx, y + barHeight);
            progressRect.set(sx, y, x + barWidth, y + barHeight);
            sliderRect.set(sx, sy, sx + sliderWidth, sy + sliderHeight);

            canvas.drawRect(barRect, barPaint);
            canvas.drawRect(progressRect, progressPaint);
            canvas.drawRect(sliderRect, sliderPaint);
        } else {
            // When not playing, only the full bar is drawn, with no slider and no progress split.
            barRect.set(x, y, x + barWidth, y + barHeight);
            canvas.drawRect(barRect, barPaint);
        }
    }
}
