package tv.tok.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Custom version of a scroll view.
 */
public class ScrollView extends android.widget.ScrollView {

    // Listener for scrolling events
    private OnScrollListener scrollListener = null;

    // Whether to allow touch traversal
    private boolean touchTraversable = false;

    /**
     * Creates a new scroll view.
     * @param context The context
     */
    public ScrollView(Context context) {
        super(context);
    }

    /**
     * Creates a new scroll view.
     * @param context The context
     * @param attrs The attributes
     */
    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates a new scroll view.
     * @param context The context
     * @param attrs The attributes
     * @param defStyle The default style
     */
    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets a listener for scrolling events.
     * @param listener The listener
     */
    public void setOnScrollListener(OnScrollListener listener) {
        // Pass null to stop receiving scroll callbacks.
        scrollListener = listener;
    }

    /**
     * Called when the scroll bounds change.
     * @param l The new left X
     * @param t The new top Y
     * @param oldL The old left X
     * @param oldT The old top Y
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        if (scrollListener != null) {
            // Runs after the base class has applied the new position.
            scrollListener.onScrolled(this, l, t, oldL, oldT);
        }
    }

    /**
     * Sets whether touch traversal is allowed or not.
     * @param allowed Whether touch traversal is allowed
     */
    public void setTouchTraversable(boolean allowed) {
        // When true, touches pass through this view except on visible children tagged
        // "alwaysTouchable".
        touchTraversable = allowed;
    }

    /**
     * Checks whether to intercept the motion event.
     * @param event The motion event
     * @return True if it is intercepted, otherwise false
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // If touch traversal is allowed but this event hits a
        // touchable view, then let it be intercepted normally
        if (!touchTraversable || hitsAlwaysTouchable(this, event.getRawX(), event.getRawY())) {
            // Non-traversable views, or touches on an always-touchable child, keep the normal
            // scrolling behaviour.
            return super.onInterceptTouchEvent(event);
        }
        // Do not intercept, let it fall through
        return false;
    }

    /**
     * Checks whether the motion event is handled.
     * @param event The motion event
     * @return True if it is handled, otherwise false
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If touch traversal is allowed but this event hits a
        // touchable view, then let it be handled normally
        if (!touchTraversable || hitsAlwaysTouchable(this, event.getRawX(), event.getRawY())) {
            try {
                // Any error from the base handling is swallowed and the event is reported as
                // unhandled.
                return super.onTouchEvent(event);
            }
            catch (Throwable e) {
                // Quietly ignore errors from the base implementation
                return false;
            }
        }
        // Do not handle, let it fall through
        return false;
    }

    /**
     * Checks whether the given coordinates hit an "alwaysTouchable" view.
     * @param view The parent view
     * @param x The root X
     * @param y The root Y
     * @return True if the coordinates hit a touchable view
     */
    private boolean hitsAlwaysTouchable(ViewGroup view, float x, float y) {
        for (int i=0; i<view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                // Only an exact "alwaysTouchable" string tag marks a child. Untagged groups are
                // searched recursively instead.
                if ("alwaysTouchable".equals(child.getTag())) {
                    int[] location = new int[2];
                    // Raw event coordinates are screen-based, so the child's bounds are taken on
                    // screen to compare like with like.
                    child.getLocationOnScreen(location);
                    int childLeft = location[0];
                    int childTop = location[1];
                    int childWidth = child.getWidth();
                    int childHeight = child.getHeight();
                    // Bounds are inclusive, so a touch exactly on the right or bottom edge still
                    // counts as a hit.
                    if (x >= childLeft && x <= childLeft + childWidth && y >= childTop && y <= childTop + childHeight) {
                        return true;
                    }
                }
                else if (child instanceof ViewGroup && hitsAlwaysTouchable((ViewGroup)child, x, y)) {
                    return true;
                }
            }
            else {
                continue;
            }
        }
        return false;
    }

    /**
     * Scrolling listener for the custom scroll view.
     */
    public interface OnScrollListener {

        /**
         * Called when the scroll view was scrolled.
         * @param scrollView The scroll view
         * @param l The new left X
         * @param t The new top Y
         * @param oldL The old left X
         * @param oldT The old top Y
         */
        void onScrolled(ScrollView scrollView, int l, int t, int oldL, int oldT);

    }

}
