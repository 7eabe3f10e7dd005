package tv.tok.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import tv.tok.R;
import tv.tok.emojicon.EmojiconHandler;

/**
 * Custom version of a text view.
 */
public class TextView extends AppCompatTextView {

    // A cache of fonts loaded from the assets folder
    private static final Map<String, Typeface> fontCache = new HashMap<String, Typeface>();

    // Holds the configured emojicon size
    private int emojiconSize;

    /**
     * Creates a new view.
     * @param context The context
     * @param attrs The attributes
     * @param defStyle The default style
     */
    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    /**
     * Creates a new view.
     * @param context The context
     * @param attrs The attributes
     */
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    /**
     * Creates a new view.
     * @param context The context
     */
    public TextView(Context context) {
        super(context);
        // Without attributes, emojicons default to the current text size.
        emojiconSize = (int)getTextSize();
    }

    /**
     * Applies the relevant attributes.
     * @param attrs The attribute set
     */
    private void applyAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TokTvTextView);
        String fontName = a.getString(R.styleable.TokTvTextView_toktvFont);
        Typeface newTypeface = null;
        if (fontName != null) {
            // The cache is static and shared by all instances, so lookups and inserts are
            // synchronized.
            synchronized (fontCache) {
                newTypeface = fontCache.get(fontName);
                if (newTypeface == null) {
                    try {
                        // The font name is an asset path. A failed load is not cached, so it is
                        // retried by the next view using it.
                        newTypeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                        fontCache.put(fontName, newTypeface);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        boolean underlined = a.getBoolean(R.styleable.TokTvTextView_toktvUnderlined, false);
        if (underlined) {
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        boolean allCaps = a.getBoolean(R.styleable.TokTvTextView_toktvCaps, false);
        if (allCaps) {
            setAllCaps(true);
        }
        // getDimension returns pixels. The text size is the default when the attribute is absent.
        emojiconSize = (int)a.getDimension(R.styleable.TokTvTextView_toktvEmojiconSize, this.getTextSize());
        a.recycle();
        // The typeface is applied after recycle because only the already-read font is needed here.
        if (newTypeface != null) {
            Typeface existingTypeface = getTypeface();
            // Keeps any existing style, such as bold or italic, when swapping in the custom font.
            int style = existingTypeface != null ? existingTypeface.getStyle() : Typeface.NORMAL;
            setTypeface(newTypeface, style);
        }
    }

    /**
     * Measures the view, retrying with plain text if measuring fails.
     * @param widthMeasureSpec The width constraints
     * @param heightMeasureSpec The height constraints
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        catch (IndexOutOfBoundsException e) {
            // Reset the text as plain text and try again
            setText(getText().toString());
            // A second failure is not caught and propagates to the caller.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets the gravity, retrying with plain text if it fails.
     * @param gravity The gravity
     */
    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        }
        catch (IndexOutOfBoundsException e) {
            // Reset the text as plain text and try again
            setText(getText().toString());
            // A second failure is not caught and propagates to the caller.
            super.setGravity(gravity);
        }
    }

    /**
     * Sets the text, including an emojicon string to replace.
     * @param text The text
     * @param type The buffer type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Handle emojicons
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // Emojicon spans are sized to emojiconSize pixels.
            EmojiconHandler.addEmojis(getContext(), builder, emojiconSize);
            super.setText(builder, type);
        }
        catch (IndexOutOfBoundsException e) {
            // Fall back to plain text
            super.setText(text.toString(), type);
        }
    }

    /**
     * Sets the maximum size of emojicons.
     * @param pixels The size in pixels
     */
    public void setEmojiconSize(int pixels) {
        // Only affects text set after this call.
        emojiconSize = pixels;
    }

}
