/*
 * Keeps the logged-in account and its user in static state guarded by one lock, persists the
 * account in the user preferences, and tells SessionListeners about changes on the main thread.
 * restoreSession loads the stored account at startup. updateSession, logout and logoutRemote
 * replace or clear the state, save it and notify listeners. login and updatePassword go through
 * TokTvClient and report back through their own callback interfaces. Requests that fail the
 * logged-in or logged-out precondition get their error or completion posted to the main thread
 * instead of being called inline.
 */
package tv.tok.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import tv.tok.TokTvConfig;
import tv.tok.onboarding.ActionLogger;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

public class Session {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Object lock = new Object();
    private static final List<SessionListener> listeners = new ArrayList<>();

    /**
     * Null means logged out; currentUser is set and cleared together with it.
     */
    private static Account session = null;
    private static User currentUser = null;

    /**
     * Restores the logged user from the stored preferences.
     */
    public static void restoreSession(Context context) {
        synchronized (lock) {
            session = loadSession(context);
            // The user is looked up by the stored username; with no stored account it stays null.
            currentUser = session != null ? UserManager.getUserByUsername(context, session.username) : null;
        }
    }

    public static void addListener(SessionListener listener, boolean notifyCurrent) {
        synchronized (lock) {
            // A listener is added at most once; adding it again only has an effect through
            // notifyCurrent.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }

            // The current state is replayed to every registered listener, not only to the one just
            // added.
            if (notifyCurrent) {
                if (session != null) {
                    notifyUserChanged(currentUser);
                } else {
                    notifyLoggedOut();
                }
            }
        }
    }

    public static void removeListener(SessionListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public static boolean isLoggedIn() {
        synchronized (lock) {
            return session != null;
        }
    }

    public static Account getSession() {
        synchronized (lock) {
            return session;
        }
    }

    public static User getCurrentUser() {
        synchronized (lock) {
            return currentUser;
        }
    }

    @Deprecated
    public static void updateProvider(@NonNull Context context, @NonNull Account session, String provider) {
        // The passed account is changed before the lock is taken. It is saved only when it is the
        // current session instance, compared by identity rather than by content.
        session.provider = provider;
        synchronized (lock) {
            if (session == Session.session) {
                saveSession(context, session);
            }
        }
    }

    public static void updateSession(Context context, Account newSession, User newUser) {
        synchronized (lock) {
            // Compares by identity: passing the same objects again saves nothing and notifies
            // nobody. Passing a null account clears the stored preferences, but listeners get
            // onUserChanged rather than onLoggedOut.
            if (session != newSession || currentUser != newUser) {
                session = newSession;
                currentUser = newUser;
                saveSession(context, newSession);
                notifyUserChanged(currentUser);
            }
        }
    }

    public static void logout(Context context) {
        synchronized (lock) {
            // Logging out while already logged out does nothing and sends no notification.
            if (session != null) {
                session = null;
                currentUser = null;
                saveSession(context, null);
                notifyLoggedOut();
            }
        }
    }

    public static void login(@NonNull final Context context, @NonNull final Account session, final LoginCallback callback) {
        synchronized (lock) {
            // This method never sets the stored session; on success it only logs a SIGNIN action
            // and calls back.
            if (Session.session == null) {
                // login using the specified user credentials
                final TokTvClient client = TokTvClient.getInstance();
                client.connectWith(session, new TokTvClient.Callback<Void, TokTvClient.LoginException>() {
                    @Override
                    public void onSuccess(Void data) {
                        ActionLogger.logAction(context, ActionLogger.Type.SIGNIN);
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(TokTvClient.LoginException error) {
                        if (callback != null) {
                            // Only a wrong-credentials error gets its own callback; any other
                            // error, including a null one, goes to onError.
                            if (error != null && error.isWrongCredentials()) {
                                callback.onWrongCredentials();
                            } else {
                                callback.onError(error);
                            }
                        }
                    }
                });
            } else if (callback != null) {
                // Posted rather than called inline, so the callback never runs before login
                // returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new Exception("user already logged in"));
                    }
                });
            }
        }
    }

    public static void logoutRemote(Context context, final LogoutCallback callback) {
        synchronized (lock) {
            if (session != null) {
                // Local state and stored preferences are cleared before the server call, so
                // isLoggedIn is false while the remote logout is still running.
                session = null;
                currentUser = null;
                saveSession(context, null);
                final TokTvClient client = TokTvClient.getInstance();
                client.logoutRemote(new TokTvClient.Callback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void data) {
                        // Listeners are told about the logout and onComplete is called whether the
                        // server call succeeds or fails.
                        notifyLoggedOut();
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        notifyLoggedOut();
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            } else if (callback != null) {
                // With no session there is nothing to log out, but completion is still reported on
                // the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                });
            }
        }
    }

    public static void updatePassword(@NonNull final Context context, @NonNull final String newPassword, final boolean passwordHasBeenGenerated, final boolean passwordCanBeChanged, final PasswordCallback callback) {
        synchronized (lock) {
            if (session != null) {
                // change the password and corresponding flags value
                TokTvClient.getInstance().changePassword(newPassword, new TokTvClient.Callback<Void, Exception>() {
                    @Override
                    public void onSuccess(Void data) {
                        // The stored account changes only after the server confirms the new
                        // password; on error it stays as it was.
                        synchronized (lock) {
                            session.password = newPassword;
                            session.passwordHasBeenGenerated = passwordHasBeenGenerated;
                            session.passwordCanBeChanged = passwordCanBeChanged;
                            saveSession(context, session);
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            } else if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new Exception("user not logged in"));
                    }
                });
            }
        }
    }

    private static Account loadSession(Context context) {
        Account result = null;
        final SharedPreferences prefs = TokTvConfig.getUserPrefs(context);
        // Falls back to the loggedUser.Email key when no loggedUser.Username key is stored.
        final String username = prefs.getString("loggedUser.Username", prefs.getString("loggedUser.Email", null));
        final String password = prefs.getString("loggedUser.Password", null);
        // A stored account needs both a username and a password; otherwise the result is null and
        // the user counts as logged out.
        if (username != null && password != null) {
            result = new Account();
            result.username = username;
            result.password = password;
            result.provider = prefs.getString("loggedUser.Provider", null);
            // check if password has been generated or temporary
            result.passwordHasBeenGenerated = "true".equals(prefs.getString("loggedUser.PasswordHasBeenGenerated", null));
            result.passwordCanBeChanged = "true".equals(prefs.getString("loggedUser.PasswordCanBeChanged", null));
        }
        return result;
    }

    private static void saveSession(Context context, Account session) {
        final SharedPreferences.Editor editor = TokTvConfig.getUserPrefs(context).edit();
        if (session != null) {
            editor.putString("loggedUser.Username", session.username);
            editor.putString("loggedUser.Password", session.password);
            editor.putString("loggedUser.Provider", session.provider);
            // save username and password generated/temporary flag values
            editor.putString("loggedUser.PasswordHasBeenGenerated", session.passwordHasBeenGenerated ? "true" : "false");
            editor.putString("loggedUser.PasswordCanBeChanged", session.passwordCanBeChanged ? "true" : "false");
        } else {
            editor.remove("loggedUser.Username");
            // The Email key is removed too, so loadSession cannot rebuild an account from it after
            // a logout.
            editor.remove("loggedUser.Email");
            editor.remove("loggedUser.Password");
            editor.remove("loggedUser.Provider");
            editor.remove("loggedUser.PasswordHasBeenGenerated");
            editor.remove("loggedUser.PasswordCanBeChanged");
        }
        // apply writes the changes to disk asynchronously, while in-memory reads of the
        // preferences see them at once.
        editor.apply();
    }

    private static void notifyUserChanged(User user) {
        // On the main thread, listeners are called directly while the lock is held; on any other
        // thread, each call is posted to the main thread.
        final boolean mainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        synchronized (lock) {
            for (final SessionListener listener : listeners) {
                if (mainThread) {
                    // The user passed in is the one captured at notification time, even if the
                    // session changes before a posted call runs.
                    listener.onUserChanged(user);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUserChanged(user);
                        }
                    });
                }
            }
        }
    }

    private static void notifyLoggedOut() {
        // Uses the same dispatch as notifyUserChanged: calls are inline on the main thread and
        // posted from any other thread.
        final boolean mainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        synchronized (lock) {
            for (final SessionListener listener : listeners) {
                if (mainThread) {
                    listener.onLoggedOut();
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoggedOut();
                        }
                    });
                }
            }
        }
    }

    public interface SessionListener {
        void onUserChanged(User user);

        void onLoggedOut();
    }

    public interface LoginCallback {
        void onSuccess();

        void onError(Exception error);

        void onWrongCredentials();
    }

    public interface LogoutCallback {
        void onComplete();
    }

    public interface PasswordCallback {
        void onSuccess();

        void onError(Exception error);
    }
}
