package tv.tok.realmadridchina.ui.sharedviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A horizontal scroll view that reports its scroll changes, like VerticalScrollView does.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    public interface OnScrollListener {
        void onScrollChanged(HorizontalScrollView scrollView, int xOffset, int yOffset, int xOldOffset, int yOldOffset);
    }

    private OnScrollListener scrollListener = null;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
}
