/*
 * Hosts an activity's content inside a shared layout with a toolbar whose custom title view, home
 * indicator and option items are driven through the ActionBarController returned by getAppBar.
 * onCreate builds the toolbar once, fills the content area from the layout id given to the
 * constructor, then shows the default title and the app icon as indicator. Subclasses change the
 * bar through the controller, and each change that affects the options menu invalidates it, but
 * only after onCreateOptionsMenu has run once. The back key, the home button and menu item
 * selection all end in stored BackListener callbacks.
 */
package tv.tok.realmadridchina.ui.activities;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.util.ResourceHelper;

public abstract class BaseActivity extends ToolbarActivity {
    /**
     * Describes one toolbar option item: an iconRes of 0 adds the item without an icon,
     * showAsAction true pins it to the bar and false sends it to the overflow menu, and a null
     * action makes selection do nothing while still counting as handled.
     */
    public static class MenuAction {
        private int iconRes, titleRes;
        private boolean showAsAction;
        private BackListener action;

        public MenuAction(int iconRes, int titleRes, boolean showAsAction,
                          BackListener action) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.showAsAction = showAsAction;
            this.action = action;
        }
    }

    public interface BackListener {
        void run();
    }

    protected interface ActionBarController {
        void setTitle(int titleRes);

        void setTitle(String titleStr);

        void setNavigationListener(BackListener listener);

        void resetNavigation();

        void setMenuActions(MenuAction... menuActions);

        void setElevation(float dp);
    }

    /**
     * contentLayout is inflated into the content container during onCreate; pass 0 to leave the
     * container empty.
     */
    protected BaseActivity(int contentLayout) {
        this.contentLayout = contentLayout;
    }

    private int contentLayout;
    private Drawable appIcon, backIcon;
    private TextView titleView;
    private View actionBarView;
    private int foregroundColor;
    private BackListener navigationListener;
    /**
     * Set by the first onCreateOptionsMenu; until then controller changes skip
     * invalidateOptionsMenu, since the menu will be built from the current state anyway.
     */
    private boolean optionsMenuCreated;
    private final ActionBarController appBar = new AppBarImpl();
    /**
     * The order of this list fixes both each item's position in the menu and its id, so it is only
     * replaced as a whole through setMenuActions.
     */
    private final List<MenuAction> menuActions = new ArrayList<>();

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ToolbarActivity has just called recreate() to apply a new orientation, this
        // instance is about to be replaced, so its views are not built and these fields stay
        // unset.
        if (!isRecreating()) {
            foregroundColor = ResourceHelper.getColor(this, R.color.appbar_action_fg);
            appIcon = ResourceHelper.getDrawable(this, R.drawable.ic_appbar_appicon);
            backIcon = tintDrawable(ResourceHelper.getDrawable(this, R.drawable.ic_navigate_before_white_36dp), foregroundColor);
            optionsMenuCreated = false;
            setContentView(R.layout.activity_base);
            final LayoutInflater inflater = getLayoutInflater();
            actionBarView = findViewById(R.id.actionbar);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setOverflowIcon(
                    tintDrawable(ResourceHelper.getDrawable(this, R.drawable.ic_appbar_action_overflow),
                            ResourceHelper.getColor(this, R.color.appbar_action_fg)));
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            actionBar.setDisplayUseLogoEnabled(false);
            // Inflated without a parent because the ActionBar attaches it itself with the layout
            // params given below.
            final View customActionbar = inflater.inflate(R.layout.view_appbar, null);
            titleView = (TextView) customActionbar.findViewById(R.id.appbar_title);
            actionBar.setCustomView(customActionbar, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            if (contentLayout != 0)
                inflater.inflate(contentLayout, (ViewGroup) findViewById(R.id.content), true);

            // Both calls need titleView and the support action bar to exist already; titleRes 0
            // selects the two-part default title, and resetNavigation shows the app icon with no
            // listener.
            appBar.setTitle(0);
            appBar.resetNavigation();
        }
    }

    @Override
    public void onBackPressed() {
        // A listener set through the controller replaces the default back behaviour entirely, so
        // the activity only finishes if the listener does so.
        if (navigationListener != null)
            navigationListener.run();
        else
            super.onBackPressed();
    }

    protected ActionBarController getAppBar() {
        return appBar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenuCreated = true;
        // With no actions the return value depends only on whether a navigation listener is set.
        if (menuActions.size() > 0) {
            for (int i = 0; i < menuActions.size(); ++i) {
                final MenuAction action = menuActions.get(i);
                // menu item ids are offset by 1000 from the action index
                final MenuItem item = menu.add(0, i + 1000, i, action.titleRes);
                item.setShowAsAction(action.showAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                if (action.iconRes != 0) {
                    item.setIcon(action.iconRes);
                }
            }
            // Tints every item added above so icons match the toolbar foreground color whatever
            // their own color is.
            tintMenu(menu, foregroundColor);
            return true;
        } else
            return navigationListener != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Home is handled here only while a listener is set; otherwise its id goes through the
        // index check below like any other item.
        if (itemId == android.R.id.home && navigationListener != null) {
            navigationListener.run();
            return true;
        } else if (menuActions.size() > 0) {
            // Reverses the id offset: with three actions the ids are 1000 to 1002, so id 1001
            // gives index 1 and runs the second action, while 999 or 1003 fall outside and return
            // false.
            final int index = itemId - 1000;
            if (index < 0 || index >= menuActions.size())
                return false;
            final MenuAction action = menuActions.get(index);
            if (action.action != null)
                action.action.run();
            return true;
        }
        return false;
    }

    private static void tintMenu(Menu menu, int color) {
        for (int i = 0; i < menu.size(); ++i) {
            final MenuItem item = menu.getItem(i);
            tintMenuItem(color, item);
            tintActionView(color, item);
        }
    }

    private static void tintMenuItem(int color, MenuItem item) {
        final Drawable itemDrawable = item.getIcon();
        if (itemDrawable != null) {
            item.setIcon(tintDrawable(itemDrawable, color));
        }
    }

    /**
     * Tints the image inside an item's action view under the expand_activities_button view, doing
     * nothing when any view along the way is absent.
     */
    private static void tintActionView(int color, MenuItem item) {
        if (item.getActionView() != null) {
            final View expandButton = item.getActionView().findViewById(R.id.expand_activities_button);
            if (expandButton != null) {
                final ImageView expandActImage = (ImageView) expandButton.findViewById(R.id.image);
                if (expandActImage != null) {
                    expandActImage.setImageDrawable(tintDrawable(expandActImage.getDrawable(), color));
                }
            }
        }
    }

    /**
     * Callers must use the returned wrapped drawable instead of the argument; mutate() gives the
     * drawable its own state so the tint does not show up on other drawables loaded from the same
     * resource.
     */
    private static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        drawable.mutate();
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    private class AppBarImpl implements ActionBarController {
        @Override
        public void setTitle(int titleRes) {
            // A titleRes of 0 maps to null, which the String overload turns into the default
            // title.
            setTitle(titleRes != 0 ? getString(titleRes) : null);
        }

        @Override
        public void setTitle(String titleStr) {
            // The default title is the two resource strings joined by a space with only the first
            // part colored; if the first string has 4 characters, the span covers indices 0 to 3
            // and the space and second part keep the view's own color.
            if (titleStr == null) {
                final String s1 = getString(R.string.appbar_default_title_p1);
                final String s2 = getString(R.string.appbar_default_title_p2);
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(s1);
                builder.append(' ');
                builder.append(s2);
                builder.setSpan(new ForegroundColorSpan(ResourceHelper.getColor(BaseActivity.this,
                        R.color.appbar_action_fg)), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(builder);
            } else {
                titleView.setText(titleStr);
            }
        }

        @Override
        public void setNavigationListener(BackListener listener) {
            BaseActivity.this.navigationListener = listener;
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeActionContentDescription(R.string.back);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(backIcon);
                // The menu is rebuilt because onCreateOptionsMenu's return value depends on
                // whether a listener is set.
                if (optionsMenuCreated)
                    invalidateOptionsMenu();
            }
        }

        @Override
        public void resetNavigation() {
            // Home stays enabled and up-styled but shows the app icon with no listener, so home
            // presses fall through onOptionsItemSelected and the back key reverts to the default.
            BaseActivity.this.navigationListener = null;
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setHomeActionContentDescription(null);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(appIcon);
                if (optionsMenuCreated)
                    invalidateOptionsMenu();
            }
        }

        @Override
        public void setMenuActions(MenuAction... menuActions) {
            // Invalidates only when the list changed from or to non-empty: calling with no
            // arguments while already empty does nothing, while any non-empty call replaces the
            // old actions.
            boolean invalidate = false;
            if (BaseActivity.this.menuActions.size() > 0) {
                BaseActivity.this.menuActions.clear();
                invalidate = true;
            }
            if (menuActions != null && menuActions.length > 0) {
                Collections.addAll(BaseActivity.this.menuActions, menuActions);
                invalidate = true;
            }
            if (invalidate && optionsMenuCreated)
                invalidateOptionsMenu();
        }

        @Override
        public void setElevation(float dp) {
            // Elevation is skipped below API 21, so the value has no effect there.
            if (Build.VERSION.SDK_INT >= 21)
                actionBarView.setElevation(dp);
        }
    }
}
