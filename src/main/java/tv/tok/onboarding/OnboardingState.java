/*
 * Keeps the process-wide onboarding progress for the user. load reads the persisted action flags
 * from user preferences, and each mark*ActionDone call persists one flag. updateDerivedFlags then
 * recomputes tutorialActive and the visit-profile prompt flag. The shouldShow methods combine
 * these flags to decide which hints appear. The sound and group photo prompt-shown flags live only
 * in memory and are reset to their action flags on every reload. load must run before any
 * mark*ActionDone call, because it supplies the context used to write preferences.
 */
package tv.tok.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import tv.tok.TokTvConfig;
import tv.tok.session.Session;

/**
 * This takes care of local user data about onboarding
 */

public class OnboardingState {

    private static OnboardingState instance = new OnboardingState();

    public static OnboardingState getInstance() {
        return instance;
    }

    private OnboardingState() {
        // empty
    }

    private Context context;

    /**
     * lastLoadedAt stays 0 until markRefreshed is called, and load never updates it.
     */
    private boolean loaded = false;
    private long lastLoadedAt = 0L;
    private boolean firstLaunch; // first launch ever
    private boolean soundActionDone; // first sound action done
    private boolean soundPromptShown; // sound prompt was shown
    private boolean groupPhotoActionDone; // first group photo action done
    private boolean groupPhotoPromptShown; // group photo prompt was shown
    private boolean visitProfileActionDone; // first profile visit done
    private boolean visitProfilePromptShown; // visit profile prompt was shown

    private boolean tutorialActive;

    public void load(Context ctx) {
        context = ctx;

        // After the first load, a reload happens only once markRefreshed has set a time at least
        // 10 minutes back, e.g. refreshed at 1,000,000 ms elapsed, a load at 1,600,000 reloads;
        // since load leaves lastLoadedAt alone, every later load reloads too until markRefreshed
        // runs again.
        if (!loaded /* load at least the first time */ || (lastLoadedAt>0L && SystemClock.elapsedRealtime()-lastLoadedAt>=10*60000L /* magic number means 10 mins */)) {
            SharedPreferences prefs = TokTvConfig.getUserPrefs(context);

            // load state
            firstLaunch = prefs.getBoolean("toktv_onboarding.firstlaunch", true);
            soundActionDone = prefs.getBoolean("toktv_onboarding.action_sound", false);
            soundPromptShown = soundActionDone; // forcing this
            groupPhotoActionDone = prefs.getBoolean("toktv_onboarding.action_groupphoto", false);
            groupPhotoPromptShown = groupPhotoActionDone; // forcing this
            visitProfileActionDone = prefs.getBoolean("toktv_onboarding.action_visitprofile", false);

            // save first launch
            if (firstLaunch) {
                // The in-memory value stays true until the next reload, so shouldShowWelcome
                // returns false for the rest of this first session.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("toktv_onboarding.firstlaunch", false);
                editor.apply();
            }

            updateDerivedFlags();

            loaded = true;
        }
    }

    public void markRefreshed() {
        lastLoadedAt = SystemClock.elapsedRealtime();
    }

    private void updateDerivedFlags() {
        // Login status is sampled here, so tutorialActive follows login changes only when a flag
        // update or a reload runs.
        tutorialActive = soundActionDone && groupPhotoActionDone && Session.isLoggedIn();
        visitProfilePromptShown = visitProfileActionDone; // forcing this
    }

    public boolean shouldShowWelcome() {
        // Never true on first launch; otherwise true before the tutorial completes, or after it
        // while logged in with the profile visit not yet done.
        return (!tutorialActive || (Session.isLoggedIn() && !visitProfilePromptShown)) && !firstLaunch;
    }

    public boolean shouldShowSoundPrompt() {
        return !tutorialActive && !soundPromptShown;
    }

    public boolean shouldShowSoundAction() {
        return !tutorialActive && !soundActionDone;
    }

    public boolean shouldShowGroupPhotoAction() {
        // The group photo step opens only after the sound action is done.
        return !tutorialActive && (soundActionDone && !groupPhotoActionDone);
    }

    public boolean shouldShowGroupPhotoPrompt() {
        return shouldShowGroupPhotoAction() && !groupPhotoPromptShown;
    }

    public boolean shouldShowVisitProfilePrompt() {
        return tutorialActive && !visitProfilePromptShown && !visitProfileActionDone && Session.isLoggedIn();
    }

    public void markSoundPromptShown() {
        soundPromptShown = true;
    }

    public void markSoundActionDone() {
        if (!soundActionDone) {
            soundActionDone = true;
            SharedPreferences prefs = TokTvConfig.getUserPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("toktv_onboarding.action_sound", true);
            editor.apply();

            updateDerivedFlags();
        }
    }

    public void markGroupPhotoActionDone() {
        if (!groupPhotoActionDone) {
            groupPhotoActionDone = true;
            SharedPreferences prefs = TokTvConfig.getUserPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("toktv_onboarding.action_groupphoto", true);
            editor.apply();

            updateDerivedFlags();
        }
    }

    public void markGroupPhotoPromptShown() {
        groupPhotoPromptShown = true;
    }

    public void markVisitProfileActionDone() {
        if (!visitProfileActionDone) {
            visitProfileActionDone = true;
            SharedPreferences prefs = TokTvConfig.getUserPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("toktv_onboarding.action_visitprofile", true);
            editor.apply();

            updateDerivedFlags();
        }
    }

}
