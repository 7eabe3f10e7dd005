/*
 * Sends action events to the server at most once per interval chosen by the server. logAction
 * checks a due time stored in preferences, and the expire seconds in a successful reply set the
 * next due time. Keys are per environment and per action type, so each combination is throttled
 * separately.
 */
package tv.tok.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.xmpp.TokTvClient;
import tv.tok.xmpp.logaction.LogActionResponse;

/**
 * Spedisce al server i log delle azioni da segnalare
 */

public class ActionLogger {

    /**
     * Each constant carries the action name that logAction sends to the server.
     */
    public static enum Type {
        SIGNIN("auth"),
        CAROUSEL_SOUND_PLAY("soundplay"),
        GROUP_PHOTO_COMPLETED("selfie"),
        CHAT_ENTER("chatview"),
        CHAT_TEXT_SENT("message"),
        CHAT_PICTURE_SENT("imageattachment"),
        CHAT_SOUND_SENT("soundattachment"),
        CHAT_PTT_SENT("pttattachment"),
        CHAT_TEXT_SENT_TO_BOT("botmessage"),
        CHAT_PICTURE_SENT_TO_BOT("botimageattachment"),
        CHAT_SOUND_SENT_TO_BOT("botsoundattachment"),
        CHAT_PTT_SENT_TO_BOT("botpttattachment"),
        GROUP_CHAT_CREATED("newgroupchat"),
        CONFERENCE_STARTED("callstart"),
        CONFERENCE_NO_ANSWER("noasweredcall"),
        CONFERENCE_HANGUP("hangupcall"),
        CONFERENCE_ENDED("callend");

        private String xmppActionType;

        private Type(String xmppActionName) {
            this.xmppActionType = xmppActionName;
        }

        public String getXmppActionType() {
            return xmppActionType;
        }
    }

    private static final String TAG = TokTvConfig.logTagPrefix+".ActionLogger";

    public static void logAction(@NonNull final Context context, final @NonNull Type actionType) {
        // A missing key reads as 0, so an action never logged before is always due.
        if (!isLogDue(context, actionType)) {
            TokTvConfig.logDebug(TAG, "action " + actionType + " log skipped (not expired)");
            return;
        }

        TokTvClient.getInstance().logAction(actionType.getXmppActionType(), new TokTvClient.Callback<LogActionResponse, Exception>() {

            @Override
            public void onSuccess(LogActionResponse r) {
                TokTvConfig.logDebug(TAG, "action successfully logged: " + actionType);
                int delay = r.getExpire();
                // Only a positive expire is stored; with zero or less, or after onError, nothing
                // is saved and the next call logs again.
                if (delay>0) saveLogTime(context, actionType, delay);
            }

            @Override
            public void onError(Exception e) {
                android.util.Log.e(TAG, "unable to log action " + actionType, e);
            }

        });
    }

    private static boolean isLogDue(@NonNull Context context, @NonNull Type actionType) {
        SharedPreferences prefs = TokTvConfig.getPrefs(context);
        // Key is logActions.<environment>.<action name>, the same key saveLogTime writes.
        long dueTime = prefs.getLong("logActions."+ TokTvEnvironment.getInstance(context).getEnvironmentName()+"."+actionType.getXmppActionType(),0L);
        return (dueTime<=System.currentTimeMillis());
    }

    private static void saveLogTime(@NonNull Context context, @NonNull Type actionType, int expireSeconds) {
        SharedPreferences prefs = TokTvConfig.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Converts seconds to milliseconds as a long, e.g. expire 3600 puts the due time 3,600,000
        // ms after now; the 1000L keeps large expire values from overflowing int.
        long dueTime = System.currentTimeMillis() + (expireSeconds*1000L);
        editor.putLong("logActions."+TokTvEnvironment.getInstance(context).getEnvironmentName()+"."+actionType.getXmppActionType(),dueTime);
        // apply updates the in-memory preferences at once, so the next isLogDue already sees the
        // new due time.
        editor.apply();
    }

}
