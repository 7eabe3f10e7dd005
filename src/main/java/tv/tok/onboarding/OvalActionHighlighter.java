/*
 * Concrete highlighter that supplies the oval layout and oval animation resources. The looping and
 * start/stop behaviour all come from ActionHighlighter. Each constructor forwards to the matching
 * parent constructor, which inflates the layout and loads the animation.
 */
package tv.tok.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import tv.tok.R;

public class OvalActionHighlighter extends ActionHighlighter {

    public OvalActionHighlighter(Context context) {
        super(context);
    }

    public OvalActionHighlighter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OvalActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public OvalActionHighlighter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Read once during parent construction, before this class's constructor body runs.
     */
    @Override
    protected int getActionHighlighterLayout() {
        return R.layout.toktv_onboarding_actionhighlighter_oval;
    }

    @Override
    protected int getActionHighlighterAnimation() {
        return R.anim.toktv_onboarding_actionhighlighter_oval;
    }

}
