/*
 * Base for the app's activities: it forces the default locale into the context, applies an
 * orientation chosen from a stored preference or the screen size, reports resume and pause to the
 * analytics agent, and keeps each live instance in AppState.activities from onCreate to onDestroy.
 * When onCreate finds that the requested orientation must change it calls recreate() and sets a
 * flag that subclasses read through isRecreating to skip their own setup.
 */
package tv.tok.realmadridchina.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Locale;

import tv.tok.realmadridchina.AppState;

public abstract class ToolbarActivity extends AppCompatActivity {
    private boolean recreating;

    /**
     * Subclasses set this true before onCreate, for example in an instance initializer, to keep
     * their current orientation and never be recreated for it.
     */
    protected boolean orientationLocked = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // On API 17 and later the configuration is rebuilt with Locale.getDefault() so resources
        // resolve for that locale; older versions use the context unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration newConfig = newBase.getResources().getConfiguration();
            newConfig.setLocale(Locale.getDefault());
            super.attachBaseContext(newBase.createConfigurationContext(newConfig));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclass onCreate still runs after this, so the flag is what lets it skip work on an
        // instance that recreate() is about to replace.
        if (applyOrientation()) {
            recreating = true;
            recreate();
        }
        PushAgent.getInstance(this).onAppStart();
        AppState.activities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppState.activities.remove(this);
    }

    protected boolean isRecreating() {
        return recreating;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The result is ignored here, so a configuration change only updates the requested
        // orientation and never recreates.
        applyOrientation();
    }

    private boolean applyOrientation() {
        boolean forceRecreate = false;
        if (!orientationLocked) {
            int orientation;
            final String origValue = AppState.getPreferences(this).getString("forcedOrientation", null);
            // An explicit preference wins; otherwise a large or xlarge screen gets landscape and
            // anything smaller gets portrait.
            if ("landscape".equals(origValue))
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else if ("portrait".equals(origValue))
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // Returns true only when the requested orientation actually changes, and always false
            // while orientationLocked is set.
            if (getRequestedOrientation() != orientation) {
                forceRecreate = true;
                setRequestedOrientation(orientation);
            }
        }
        return forceRecreate;
    }

    protected int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own dimension by name and returns 0 when the device does not
        // define it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @SuppressLint("NewApi")
    protected int getNavigationBarHeight() {
        int padding = 0;
        // The navigation bar height is taken as the real display height minus the usable height,
        // e.g. 1920 minus 1794 gives 126 pixels; it stays 0 below API 17 or when the two heights
        // match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            final int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                padding = realHeight - usableHeight;
        }
        return padding;
    }
}
