/*
 * A ScrollView that passes each scroll offset change to one optional listener. When made
 * touch-traversable, it also ignores touches that do not land on a visible descendant tagged
 * "alwaysTouchable". Both onInterceptTouchEvent and onTouchEvent use the same recursive hit test,
 * so touches elsewhere are neither intercepted nor consumed by this view.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScrollChanged(VerticalScrollView scrollView, int xOffset, int yOffset, int xOldOffset, int yOldOffset);
    }

    /**
     * Only one listener is held; setting a new one replaces the old, and null turns reporting off.
     */
    private OnScrollListener scrollListener = null;
    private boolean touchTraversable = false;

    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public void setTouchTraversable(boolean traversable) {
        touchTraversable = traversable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When traversable and the raw screen point misses every tagged child, this returns false
        // without calling super, so the view never starts a drag for that gesture.
        return (touchTraversable ? isPointInTouchable(this, ev.getRawX(), ev.getRawY()) : true) && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        if (!touchTraversable || isPointInTouchable(this, ev.getRawX(), ev.getRawY())) {
            // Any throwable from ScrollView's own handling is swallowed and the event is reported
            // as unconsumed.
            try {
                result = super.onTouchEvent(ev);
            } catch (Throwable t) {
                return false;
            }
        }
        return result;
    }

    /**
     * Depth-first search over visible children in raw screen coordinates. A tagged child matches
     * when the point lies inside its on-screen bounds, edges included, and its own children are
     * not searched. Untagged groups are searched recursively. Example: a tagged child at screen
     * (0, 100) sized 200x50 matches x from 0 to 200 and y from 100 to 150.
     */
    private boolean isPointInTouchable(ViewGroup viewGroup, float x, float y) {
        boolean result = false;
        for (int index = 0; index < viewGroup.getChildCount(); ++index) {
            View childView = viewGroup.getChildAt(index);
            if (childView.getVisibility() != View.VISIBLE) {
                continue;
            }
            if ("alwaysTouchable".equals(childView.getTag())) {
                int[] location = new int[2];
                childView.getLocationOnScreen(location);
                int childXOffset = location[0];
                int childYOffset = location[1];
                int childWidth = childView.getWidth();
                int childHeight = childView.getHeight();
                if (x >= childXOffset && x <= childXOffset + childWidth && y >= childYOffset && y <= childYOffset + childHeight) {
                    result = true;
                    break;
                }
            } else if (childView instanceof ViewGroup) {
                // The assignment stores the recursive result, so a miss leaves result false and
                // the loop goes on to the next sibling.
                if (result = isPointInTouchable((ViewGroup) childView, x, y)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
