package tv.tok;

/**
 * Set by the host app with TokTv.setSdkListener: the SDK asks it to show its own login screen
 * (onShow) or logout screen (onHide). A long press on the signed-in user in the overlay goes to
 * onLongPress, which does nothing unless the host overrides it.
 */
public interface VisibilityListener {

    void onShow();

    void onHide();

    default void onLongPress() {
    }
}
