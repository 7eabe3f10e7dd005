package tv.tok.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame holding the given layout that tells a listener when it is pressed and released.
 */
public class PressableFrameLayout extends FrameLayout {

    public interface PressListener {
        void onPressedChanged(View view, boolean pressed);
    }

    private PressListener pressListener;

    public PressableFrameLayout(Context context, int layoutRes) {
        super(context);
        LayoutInflater.from(context).inflate(layoutRes, this, true);
    }

    public void setOnPressedListener(PressListener listener) {
        this.pressListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && pressListener != null) {
            pressListener.onPressedChanged(this, pressed);
        }
    }
}
