package tv.tok.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import tv.tok.emojicon.emoji.Emojicon;

/**
 * An emoji panel shown at the bottom of the screen in place of the soft keyboard, with a grid of
 * emoji and a backspace key. init watches the root view to learn whether the keyboard is open and
 * how tall it is; the panel takes the keyboard's height.
 */
public class EmojiPopup extends PopupWindow {

    public interface KeyboardListener {
        void onKeyboardHeightChanged(int height);

        void onDismiss();
    }

    public interface BackspaceListener {
        void onBackspaceClick(View view);
    }

    private final View rootView;
    private final Context context;
    private KeyboardListener keyboardListener;
    private EmojiGrid.OnEmojiSelectedListener emojiSelectedListener;
    private BackspaceListener backspaceListener;
    private boolean keyboardOpen = false;
    private int keyboardHeight = 0;

    public EmojiPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFFF2F2F2);
        TextView backspace = new TextView(context);
        backspace.setText("\u232B");
        backspace.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        backspace.setTextColor(0xFF333333);
        backspace.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        backspace.setPadding(pad, pad / 2, pad, pad / 2);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onBackspaceClick(v);
                }
            }
        });
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        EmojiGrid grid = new EmojiGrid(context, Emojicon.ALL, new EmojiGrid.OnEmojiSelectedListener() {
            @Override
            public void onEmojiSelected(Emojicon emojicon) {
                if (emojiSelectedListener != null) {
                    emojiSelectedListener.onEmojiSelected(emojicon);
                }
            }
        });
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(0xFFF2F2F2));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(Math.round(250 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Starts watching the root view: the part of the screen it loses at the bottom is the
     * keyboard. When the keyboard closes, the listener's onDismiss is called.
     */
    public void init() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int screenHeight = rootView.getRootView().getHeight();
                int height = screenHeight - visible.bottom;
                // Less than an eighth of the screen is the navigation bar, not a keyboard
                if (height > screenHeight / 8) {
                    keyboardOpen = true;
                    if (height != keyboardHeight) {
                        keyboardHeight = height;
                        setHeight(height);
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardHeightChanged(height);
                        }
                    }
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    if (keyboardListener != null) {
                        keyboardListener.onDismiss();
                    }
                }
            }
        });
    }

    public void setDismissListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void setOnEmojiSelectedListener(EmojiGrid.OnEmojiSelectedListener listener) {
        this.emojiSelectedListener = listener;
    }

    public void setBackspaceListener(BackspaceListener listener) {
        this.backspaceListener = listener;
    }

    public boolean isKeyboardOpen() {
        return keyboardOpen;
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Shows the panel at the bottom of the root view's window.
     */
    public void showPopup() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }
}
