/*
 * Maps the status strings of a match to yes/no checks and to a localized label for display. Each
 * check compares case-insensitively, so "live" and "LIVE" both match, and a null status makes
 * every check false.
 */
package tv.tok.realmadridchina.soldanor;

import android.content.Context;

import tv.tok.realmadridchina.R;

public class MatchStatus {


    public static boolean isPreMatch(String matchStatus) {
        return "PRE-MATCH".equalsIgnoreCase(matchStatus);
    }

    public static boolean isLive(String matchStatus) {
        return "LIVE".equalsIgnoreCase(matchStatus);
    }

    public static boolean isHalfTime(String matchStatus) {
        return "HALF-TIME".equalsIgnoreCase(matchStatus);
    }

    public static boolean isFullTime(String matchStatus) {
        // Only the word FULL, in any case, matches. For example, "FULL-TIME" returns false.
        return "FULL".equalsIgnoreCase(matchStatus);
    }

    public static boolean isAbandoned(String matchStatus) {
        return "ABANDONED".equalsIgnoreCase(matchStatus);
    }

    public static boolean isPostponed(String matchStatus) {
        return "POSTPONED".equalsIgnoreCase(matchStatus);
    }

    /**
     * Returns an empty string for pre-match, null and unknown statuses. For example, "PRE-MATCH"
     * yields "" because no branch tests isPreMatch.
     */
    public static String getStatusText(Context context, String matchStatus) {
        if (isLive(matchStatus)) {
            return context.getString(R.string.match_status_live);
        } else if (isHalfTime(matchStatus)) {
            return context.getString(R.string.match_status_half_time);
        } else if (isFullTime(matchStatus)) {
            return context.getString(R.string.match_status_full);
        } else if (isAbandoned(matchStatus)) {
            return context.getString(R.string.match_status_abandoned);
        } else if (isPostponed(matchStatus)) {
            return context.getString(R.string.match_status_postponed);
        } else {
            return "";
        }
    }
}
