/*
 * Text view that, from its attributes, loads a font from the app's assets, underlines the text and
 * shows it in capitals. When the framework throws IndexOutOfBoundsException, it retries measuring
 * and gravity changes with plain text. Fonts are cached in a static map shared by every instance,
 * keyed by the asset path given in attribute 0.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.tok.realmadridchina.Styleables;

/**
 * Improves the base TextView with loading of custom font.
 */
public class TextView extends AppCompatTextView {

    /**
     * Guarded by synchronizing on the map itself. Entries are never removed, so a font that loaded
     * once is reused for every later view.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(attrs);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(attrs);
    }

    /**
     * Built without attributes, so it keeps the default font, with no underline or capitals.
     */
    public TextView(Context context) {
        super(context);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleables.Styleable.TextView);

        Typeface typeface = null;
        String fontName = typedArray.getString(0);
        if (fontName != null) {
            synchronized (typefaceCache) {
                typeface = typefaceCache.get(fontName);
                if (typeface == null) {
                    try {
                        typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                        typefaceCache.put(fontName, typeface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (typedArray.getBoolean(1, false)) {
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        if (typedArray.getBoolean(2, false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                setAllCaps(true);
            else
                setTransformationMethod(new AllCapsTransformationMethod());
        }

        typedArray.recycle();

        // Keeps the style of the current typeface, such as bold from textStyle, when the custom
        // font is set; NORMAL is used when no typeface is set.
        if (typeface != null) {
            Typeface previousTypeface = getTypeface();
            setTypeface(typeface, previousTypeface != null ? previousTypeface.getStyle() : Typeface.NORMAL);
        }
    }

    /**
     * Works around an IndexOutOfBoundsException thrown while measuring some spanned text
     * by retrying with the plain text.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        catch (IndexOutOfBoundsException e)
        {
            // Replacing the text with its String form drops the spans; if the second measure
            // throws too, the exception propagates.
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        }
        catch (IndexOutOfBoundsException e)
        {
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    private static class AllCapsTransformationMethod implements TransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Uses the device's default locale and returns null for null text.
            return source != null ? source.toString().toUpperCase(Locale.getDefault()) : null;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }
}
