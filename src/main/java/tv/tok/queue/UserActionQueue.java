/*
 * Pairs queued users with registered action handlers one at a time. Each user is refreshed through
 * UserManager, queued once, and handed on the main thread to the most recently added handler still
 * registered. The handler's callback confirms or rejects the user through TokTvClient and then
 * takes the next user from the queue. Both lists are static, so the whole process shares one
 * queue.
 */
package tv.tok.queue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.tok.R;
import tv.tok.user.User;
import tv.tok.user.UserManager;
import tv.tok.xmpp.TokTvClient;

public class UserActionQueue {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Object lock = new Object();
    /**
     * Handlers are kept newest first, and only index 0 receives users.
     */
    private static final List<ActionHandler> pendingListeners = new ArrayList<>();
    private static final List<User> pendingUsers = new ArrayList<>();


    public interface ActionHandler {

        public interface ActionCallback {

            void onConfirmed();
            void onCancelled();

        }

        void runAction(User user, ActionCallback callback);

    }

    public static void addListener(Context context, ActionHandler listener) {
        synchronized (lock) {
            // A handler that is already registered is not added twice.
            if (! pendingListeners.contains(listener)) {

                // add to list
                pendingListeners.add(0, listener);

                // Adding to a non-empty list does not start processing; new users still trigger
                // processNext from addUser.
                if (pendingListeners.size() == 1) {
                    // single listener, process queue
                    processNext(context);
                }

            }
        }
    }

    public static void removeListener(ActionHandler listener) {
        synchronized (lock) {
            // Users already waiting stay queued until another handler is added or another user
            // arrives.
            pendingListeners.remove(listener);
        }
    }

    public static void addUser(final Context context, User user) {
        synchronized (lock) {

            UserManager.refreshUserWithCallback(context, user, new UserManager.UserLoadListener() {
                @Override
                public void onUserLoaded(User user) {
                    // Duplicates are found with User.equals, so a user who is already waiting is
                    // queued only once but still triggers processNext.
                    if (! pendingUsers.contains(user)) {
                        pendingUsers.add(user);
                    }
                    processNext(context);
                }
            });

        }
    }

    private static void processNext(final Context context) {
        synchronized (lock) {

            // Needs both a waiting user and a handler; otherwise nothing happens until addUser or
            // addListener calls again.
            if (pendingUsers.size() != 0 && pendingListeners.size() != 0) {

                // The user is removed before the handler runs, so each queued entry is offered to
                // a handler only once.
                final User user = pendingUsers.remove(0);

                dispatch(pendingListeners.get(0), user, new ActionHandler.ActionCallback() {
                    @Override
                    public void onConfirmed() {
                        TokTvClient.getInstance().confirmUser(user, new TokTvClient.Callback<Void, Exception>() {
                            @Override
                            public void onSuccess(Void result) {}

                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                            }
                        });
                        // The next user is taken right after the confirm request is sent, without
                        // waiting for its result; an error only shows a toast.
                        processNext(context);
                    }

                    @Override
                    public void onCancelled() {
                        TokTvClient.getInstance().rejectUser(user, new TokTvClient.Callback<Void, Exception>() {
                            @Override
                            public void onSuccess(Void result) {}

                            @Override
                            public void onError(Exception e) {
                                Toast.makeText(context, R.string.toktv_toast_general_error, Toast.LENGTH_LONG).show();
                            }
                        });
                        processNext(context);
                    }
                });

            }

        }
    }

    private static void dispatch(final ActionHandler handler, final User user, final ActionHandler.ActionCallback callback) {

        // ensure action runs on main thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Main thread
            handler.runAction(user, callback);
        }
        else {
            // Not in main thread, dispatch to main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.runAction(user, callback);
                }
            });
        }

    }

}
