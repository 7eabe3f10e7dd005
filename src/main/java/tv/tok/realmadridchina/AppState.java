/*
 * Holds process-wide mutable state in static fields that Application.onCreate fills in at startup.
 * It also offers helpers that log only when the config's debug flag is on, and that keep a login
 * token in per-environment SharedPreferences. The logging helpers read config, so they must not
 * run before onCreate assigns it. The token methods do not use the static fields.
 */
package tv.tok.realmadridchina;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.tok.realmadridchina.soldanor.Match;

/**
 * Single place to store all app state.
 */
public class AppState {

    /* app config settings */
    public static AppConfig config;

    /* app state settings */
    public static String language;
    public static String teamId;

    /* match data */
    public static Match currentMatch;

    /* activities currently showing */
    public static final List<Activity> activities = new ArrayList<>();

    /* convenience methods for handling app state */

    public static void logDebug(String tag, String message) {
        // If config has not been assigned yet, this dereference throws a NullPointerException.
        if (AppState.config.isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void logDebugWithError(String tag, String message, Throwable t) {
        if (AppState.config.isDebugEnabled()) {
            Log.d(tag, message, t);
        }
    }

    /**
     * The file name is "env." followed by the env_name string resource, so builds with different
     * env_name values keep separate tokens.
     */
    public static SharedPreferences getPreferences(Context context) {
        /* one preferences file per environment */
        return context.getSharedPreferences("env." + context.getString(R.string.env_name), Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        // Returns null when no token has been saved, or after clearToken.
        return getPreferences(context).getString("token", null);
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getToken already sees the new value.
        editor.apply();
    }

    public static void clearToken(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("token");
        editor.apply();
    }

}
