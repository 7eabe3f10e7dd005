package tv.tok.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Shows a person's initials, centered, where no picture is available.
 */
public class InitialsView extends TextView {

    public InitialsView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public InitialsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InitialsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the given initials; null shows nothing.
     */
    public void setInitials(String initials) {
        setText(initials != null ? initials : "");
    }

    /**
     * Shows the first letters of the first two words of a name, upper case: "john smith" gives
     * "JS", "Madonna" gives "M", and a null or blank name gives nothing.
     */
    public void setInitialsFrom(String name) {
        StringBuilder initials = new StringBuilder();
        int count = 0;
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (word.length() > 0 && count++ < 2) {
                    initials.appendCodePoint(word.codePointAt(0));
                }
            }
        }
        setInitials(initials.toString().toUpperCase());
    }
}
