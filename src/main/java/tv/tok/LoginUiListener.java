package tv.tok;

/**
 * Set by the host app with TokTv.setSdkListener: the SDK asks it to show its own login screen
 * (onLoginRequested) or logout screen (onLogoutRequested). A long press on the signed-in user in
 * the overlay goes to onLongPress, which does nothing unless the host overrides it.
 */
public interface LoginUiListener {

    void onLoginRequested();

    void onLogoutRequested();

    default void onLongPress() {
    }
}
