package tv.tok.queue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import tv.tok.R;
import tv.tok.user.User;

/**
 * Asks, on the screen in front, whether a friend request is accepted or rejected. TokTvEngine
 * registers one for each screen while it is shown.
 */
public class FriendRequestPrompt implements UserActionQueue.ActionHandler {

    private final Activity activity;

    public FriendRequestPrompt(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void runAction(User user, final ActionCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.TokTv_Dialog));
        builder.setTitle(R.string.toktv_friend_request_prompt_title);
        builder.setMessage(activity.getString(R.string.toktv_friend_request_prompt_message, user.getDisplayName()));
        builder.setPositiveButton(R.string.toktv_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirmed();
            }
        });
        builder.setNegativeButton(R.string.toktv_reject, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCancelled();
            }
        });
        // Only a choice answers the request: the queue waits for it.
        builder.setCancelable(false);
        builder.show();
    }
}
