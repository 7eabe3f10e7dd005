package tv.tok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.queue.FriendRequestPrompt;
import tv.tok.queue.UserActionQueue;
import tv.tok.session.Account;
import tv.tok.session.Session;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.registrationaccesstoken.AccessTokenResult;
import tv.tok.xmpp.registrationemail.EmailRegistrationResult;
import tv.tok.xmpp.registrationemail.RegistrationEmailException;
import tv.tok.xmpp.registrationfacebook.FacebookRegistrationResult;

/**
 * Signs in the identity the host app hands to TokTv.setUserIdentity, and keeps track of the
 * activity in the foreground: host activities attach from their overlay, the SDK's own screens
 * from BaseActivity.
 */
public class TokTvEngine {

    private static final String logTag = TokTvConfig.logTagPrefix + ".TokTvEngine";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static TokTvEngine instance;

    /**
     * Told on the main thread when a login starts and how it ends. Override what you need.
     */
    public static class LoginListener {
        public void onLoginStarted() {
        }

        public void onLoginSucceeded() {
        }

        public void onLoginFailed() {
        }
    }

    private final List<LoginListener> listeners = new ArrayList<LoginListener>();
    private final List<Activity> activities = new ArrayList<Activity>();
    private final Map<Activity, FriendRequestPrompt> prompts = new HashMap<Activity, FriendRequestPrompt>();
    private Class<? extends Activity> hostActivityClass;
    private boolean loginInProgress;
    /** Counts the logouts: a login that started before the last one is dropped, see loggedOutSince. */
    private int logouts;

    public static synchronized TokTvEngine getInstance() {
        if (instance == null) {
            instance = new TokTvEngine();
        }
        return instance;
    }

    public synchronized void addListener(LoginListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LoginListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isLoginInProgress() {
        return loginInProgress;
    }

    /**
     * An activity comes to the foreground. hostActivity is true for the host app's activities
     * (attached by their overlay); getIntent reopens the last of those. While shown, the activity
     * prompts for the friend requests that arrive, as the newest listener of the UserActionQueue.
     */
    public synchronized void attach(Activity activity, boolean hostActivity) {
        activities.remove(activity);
        activities.add(activity);
        if (hostActivity) {
            hostActivityClass = activity.getClass();
        }
        FriendRequestPrompt prompt = new FriendRequestPrompt(activity);
        UserActionQueue.removeListener(prompts.put(activity, prompt));
        UserActionQueue.addListener(activity, prompt);
    }

    public synchronized void detach(Activity activity) {
        activities.remove(activity);
        UserActionQueue.removeListener(prompts.remove(activity));
    }

    /**
     * The activity in the foreground, or null when the app is in the background.
     */
    public synchronized Activity getActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * An intent that brings the host app's last activity back, or null before one was shown.
     */
    public synchronized Intent getIntent() {
        if (hostActivityClass == null) {
            return null;
        }
        Intent intent = new Intent(TokTvConfig.appContext, hostActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Registers the identity with the server, which answers with the account's JID and password,
     * then logs in with them. "email" takes the email address as token.
     */
    public void startLogin(String authService, String token, String displayName, String avatarUrl) {
        final int started;
        synchronized (this) {
            if (loginInProgress || Session.isLoggedIn()) {
                return;
            }
            loginInProgress = true;
            started = logouts;
        }
        notifyListeners(0);
        TokTvClient client = TokTvClient.getInstance();
        if ("facebook".equals(authService)) {
            client.registerWithFacebook(token, null, new TokTvClient.Callback<FacebookRegistrationResult, Exception>() {
                @Override
                public void onSuccess(FacebookRegistrationResult result) {
                    login(started, result.getJid(), result.getPassword(), "facebook");
                }

                @Override
                public void onError(Exception error) {
                    loginFailed(started, error);
                }
            });
        } else if ("access_token".equals(authService)) {
            client.registerWithAccessToken(token, new TokTvClient.Callback<AccessTokenResult, Exception>() {
                @Override
                public void onSuccess(AccessTokenResult result) {
                    login(started, result.getJid(), result.getPassword(), "access_token");
                }

                @Override
                public void onError(Exception error) {
                    loginFailed(started, error);
                }
            });
        } else {
            client.registerWithEmail(token, displayName, null, new TokTvClient.Callback<EmailRegistrationResult, RegistrationEmailException>() {
                @Override
                public void onSuccess(EmailRegistrationResult result) {
                    login(started, result.getJid(), result.getPassword(), "email");
                }

                @Override
                public void onError(RegistrationEmailException error) {
                    loginFailed(started, error);
                }
            });
        }
    }

    /**
     * Ends the session on the server and here, and a login under way: it ends as failed, and the
     * next one can start at once.
     */
    public void logoutUser(String authService) {
        boolean dropped;
        synchronized (this) {
            dropped = loginInProgress;
            loginInProgress = false;
            logouts++;
        }
        if (dropped) {
            notifyListeners(2);
        }
        Session.logoutRemote(TokTvConfig.appContext, null);
    }

    /**
     * True when a logout came since the login that started with this count. That login is dropped:
     * its account is not logged in, or logged out again when the logout came while it logged in.
     * TokTvClient runs one operation at a time and posts their outcomes in order, so this happens
     * before the account of a login started after the logout logs in.
     */
    private synchronized boolean loggedOutSince(int started) {
        return logouts != started;
    }

    private void login(final int started, String jid, String password, String provider) {
        final Context context = TokTvConfig.appContext;
        if (loggedOutSince(started)) {
            return;
        }
        String username;
        try {
            username = UserManager.getUserByJid(context, jid).getUsername();
        } catch (Exception e) {
            loginFailed(started, e);
            return;
        }
        Session.login(context, new Account(username, password, provider, true, false), new Session.LoginCallback() {
            @Override
            public void onSuccess() {
                if (loggedOutSince(started)) {
                    Session.logoutRemote(context, null);
                    return;
                }
                synchronized (TokTvEngine.this) {
                    loginInProgress = false;
                }
                notifyListeners(1);
            }

            @Override
            public void onError(Exception error) {
                loginFailed(started, error);
            }

            @Override
            public void onWrongCredentials() {
                loginFailed(started, new Exception("wrong credentials"));
            }
        });
    }

    private void loginFailed(int started, Exception error) {
        Log.e(logTag, "login failed", error);
        synchronized (this) {
            if (loggedOutSince(started)) {
                return;
            }
            loginInProgress = false;
        }
        notifyListeners(2);
    }

    /**
     * 0 started, 1 succeeded, 2 failed.
     */
    private void notifyListeners(final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<LoginListener> copy;
                synchronized (TokTvEngine.this) {
                    copy = new ArrayList<LoginListener>(listeners);
                }
                for (LoginListener listener : copy) {
                    if (event == 0) {
                        listener.onLoginStarted();
                    } else if (event == 1) {
                        listener.onLoginSucceeded();
                    } else {
                        listener.onLoginFailed();
                    }
                }
            }
        });
    }
}
