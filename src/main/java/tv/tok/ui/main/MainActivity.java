/*
 * Hosts the main screen as a ViewPager joined to a TabLayout, with one Tab object each for the me,
 * chats and friends pages supplying its fragment, icon, title and selection callbacks. Unless the
 * activity is recreating, onCreate builds the tabs, gives each layout tab a custom TabView and
 * picks the opening page from the "section" extra or the unread chat count. Tabs reach the
 * activity only through the Navigator interface, implemented by ActivityController, which sets
 * titles, menu items, header views and back handling. It also queues floating action button
 * transitions, which run one at a time on mainHandler, each posting the next when its animation
 * ends.
 */
package tv.tok.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.tok.R;
import tv.tok.BaseActivity;
import tv.tok.chat.ChatManager2;
import tv.tok.ui.main.chats.ChatsTab;
import tv.tok.ui.main.friends.FriendsTab;
import tv.tok.ui.main.me.MeTab;
import tv.tok.view.anim.FadeIn;
import tv.tok.view.anim.FadeOut;

public class MainActivity extends BaseActivity {
    /**
     * False when assertions are enabled for this class, so the null check on layout tabs in
     * onCreate runs only then.
     */
    static final boolean assertionsDisabled = !MainActivity.class.desiredAssertionStatus();
    private Toolbar toolbar;
    /**
     * Read from the toolbar's layout params before any tab changes them, and put back whenever a
     * tab clears its header view.
     */
    private int defaultScrollFlags;
    private FloatingActionButton fab;
    /**
     * Set when a transition starts rather than when its animation ends, so a second show or hide
     * for the same state is skipped and continues the queue at once.
     */
    private boolean fabShown = false;
    private MeTab meTab;
    private ChatsTab chatsTab;
    private FriendsTab friendsTab;
    /**
     * Taken from the "showBack" extra; when true the toolbar shows the up arrow and back can
     * finish the activity.
     */
    private boolean showBack;
    private boolean busy = false;
    /**
     * FAB show/hide transitions run one at a time, oldest first. Guard this list and busy with the
     * list's own monitor. busy stays true from posting a transition until that transition calls
     * runNextPending again.
     */
    private final List<Runnable> pending = new ArrayList();
    public MainActivity() {
        super(R.layout.toktv_activity_main);

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isRecreating() is true none of the fields below are assigned; onStart and onStop
        // test the same flag so they never touch the null tab fields.
        if (!isRecreating()) {
            Intent intent = getIntent();
            // A missing intent or a missing extra both mean no up arrow.
            showBack = intent != null ? intent.getBooleanExtra("showBack", false) : false;
            String section;
            if (intent != null) {
                section = intent.getStringExtra("section");
            } else {
                section = null;
            }
            
            updateBackNavigation();
            toolbar = (Toolbar) findViewById(R.id.toktv_toolbar);
            android.support.design.widget.AppBarLayout.LayoutParams params = (android.support.design.widget.AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            defaultScrollFlags = params.getScrollFlags();
            fab = (FloatingActionButton) findViewById(R.id.toktv_fab);
            // One controller is shared by all three tabs, so their FAB requests go through the
            // same queue.
            final ActivityController navigator = new ActivityController();
            meTab = new MeTab(this, navigator, fab);
            chatsTab = new ChatsTab(this, navigator, fab);
            friendsTab = new FriendsTab(this, navigator, fab);
            // Must come after the three tabs exist, because the adapter's constructor copies the
            // tab fields into its array and would otherwise store nulls.
            final TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
            final ViewPager pager = (ViewPager) findViewById(R.id.toktv_container);
            pager.setAdapter(adapter);
            final TabLayout tabLayout = (TabLayout) findViewById(R.id.toktv_tabs);
            tabLayout.setupWithViewPager(pager);
            // Lets the selection listener turn a TabLayout.Tab back into the Tab object that owns
            // the page.
            final Map<TabLayout.Tab, Tab> tabMap = new HashMap();

            // setupWithViewPager creates one layout tab per adapter page in order, so position i
            // here matches adapter.getTab(i).
            for (int i = 0; i < tabLayout.getTabCount(); ++i) {
                TabLayout.Tab layoutTab = tabLayout.getTabAt(i);
                if (!assertionsDisabled && layoutTab == null) {
                    throw new AssertionError();
                }

                Tab tab = adapter.getTab(i);
                tab.tabView = new TabView(this, tab.getTitleRes(), tab.getIconRes());
                // Matches the TabView to the TabLayout's current selection; the view is not
                // attached yet, so setSelected sets visibility directly instead of animating.
                if (i == tabLayout.getSelectedTabPosition()) {
                    tab.tabView.setSelected(true);
                } else {
                    tab.tabView.setSelected(false);
                }

                layoutTab.setCustomView(tab.tabView);
                tabMap.put(layoutTab, tab);
            }

            // Extends the pager listener so the super calls keep the pager page in step. On
            // selection it clears the custom title, back navigation and menu items before the new
            // tab's onSelected, so each tab starts from defaults and sets its own.
            TabLayout.ViewPagerOnTabSelectedListener tabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(pager) {
                public void onTabSelected(TabLayout.Tab tab) {
                    super.onTabSelected(tab);
                    MainActivity.this.setCustomTitleView((View) null);
                    MainActivity.this.updateBackNavigation();
                    MainActivity.this.clearMenuItems();
                    MainActivity.Tab tabObject = (MainActivity.Tab) tabMap.get(tab);
                    tabObject.onSelected();
                    tabObject.tabView.setSelected(true);
                }

                public void onTabUnselected(TabLayout.Tab tab) {
                    super.onTabUnselected(tab);
                    MainActivity.Tab tabObject = (MainActivity.Tab) tabMap.get(tab);
                    tabObject.onDeselected();
                    tabObject.tabView.setSelected(false);
                }

                public void onTabReselected(TabLayout.Tab tab) {
                    super.onTabReselected(tab);
                }
            };

            // Newer support libraries have addOnTabSelectedListener; older ones only the setter.
            try {
                // If this lookup or call throws for any reason, the setter is used instead, which
                // replaces any listener rather than adding one.
                tabLayout.getClass().getMethod("addOnTabSelectedListener", TabLayout.OnTabSelectedListener.class).invoke(tabLayout, tabSelectedListener);
            } catch (Exception ex) {
                tabLayout.setOnTabSelectedListener(tabSelectedListener);
            }
            
            // Tab 0 is already selected, and selecting it again would fire onTabReselected rather
            // than onTabSelected, so its callbacks are called by hand.
            if ("me".equals(section)) {
                Tab tabObject = (MainActivity.Tab) tabMap.get(tabLayout.getTabAt(0));
                tabObject.onSelected();
                tabObject.tabView.setSelected(true);
            } else if ("chats".equals(section)) {
                tabLayout.getTabAt(1).select();
            } else if ("friends".equals(section)) {
                tabLayout.getTabAt(2).select();
            } else {
                // With no known section, chats opens when anything is unread: an unread count of 3
                // selects tab 1, while 0 leaves the me tab and calls its callbacks directly.
                int unread = ChatManager2.getTotalUnread(this);
                if (unread > 0) {
                    tabLayout.getTabAt(1).select();
                } else {
                    Tab tabObject = (MainActivity.Tab) tabMap.get(tabLayout.getTabAt(0));
                    tabObject.onSelected();
                    tabObject.tabView.setSelected(true);
                }
            }
        }
    }

    /**
     * Paired with onStop: the me and chats tabs enter and leave, and the friends tab starts and
     * stops listening.
     */
    protected void onStart() {
        super.onStart();
        if (!isRecreating()) {
            meTab.onEnter();
            chatsTab.onEnter();
            friendsTab.startListening();
        }
    }

    protected void onStop() {
        super.onStop();
        if (!isRecreating()) {
            meTab.onLeave();
            chatsTab.onLeave();
            friendsTab.stopListening();
        }
    }

    /**
     * Called at startup, after each tab change and when a tab clears its own finish callback, so
     * the activity's default back behaviour is restored each time.
     */
    private void updateBackNavigation() {
        if (showBack) {
            setHomeAsUp(true);
            setBackHandler(new BackHandler() {
                public void onBack() {
                    // Finishes only when the chats and me tabs report idle and the friends tab is
                    // enabled; otherwise the back press returns without finishing.
                    if (chatsTab.isIdle() && meTab.isIdle() && friendsTab.isEnabled()) {
                        finish();
                    }

                }
            });
        } else {
            setHomeAsUp(false);
            setBackHandler(null);
        }

    }

    /**
     * Setting the params back makes the toolbar request a new layout, so the changed flags take
     * effect.
     */
    private void setToolbarScrollFlags(int flags) {
        android.support.design.widget.AppBarLayout.LayoutParams params = (android.support.design.widget.AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(flags);
        toolbar.setLayoutParams(params);
    }

    // Posts the next queued FAB transition, or marks the queue idle when empty.
    private void runNextPending() {
        synchronized (pending) {
            if (pending.size() > 0) {
                busy = true;
                // busy is set before posting, so a request that arrives before this transition
                // runs is only queued. Example: two postShowingFab calls; the first posts at once,
                // the second waits until onShown calls this method again.
                mainHandler.post(pending.remove(0));
            } else {
                busy = false;
            }
        }
    }

    /**
     * Fixed page order me, chats, friends; getItem returns each Tab's fragment.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        private final tv.tok.ui.main.MainActivity.Tab[] tabs;

        public TabsAdapter(FragmentManager fm) {
            super(fm);
            tabs = new tv.tok.ui.main.MainActivity.Tab[]{meTab, chatsTab, friendsTab};
        }

        public tv.tok.ui.main.MainActivity.Tab getTab(int i) {
            return tabs[i];
        }

        public Fragment getItem(int position) {
            return getTab(position).createFragment();
        }

        public int getCount() {
            return tabs.length;
        }
    }

    @SuppressLint("ViewConstructor")
    public static class TabView extends FrameLayout {
        private ImageView selectedIcon;
        private ImageView unselectedIcon;
        private View badgeView;
        /**
         * Decides whether a state change animates (attached) or just sets visibility (detached).
         */
        private boolean attached = false;
        private boolean selectedState = false;
        private boolean badgeVisible = false;

        public TabView(Context context, int titleId, int iconId) {
            super(context);
            String contentDescription = context.getString(titleId);
            LayoutInflater.from(context).inflate(R.layout.toktv_activity_main_tab, this, true);
            selectedIcon = (ImageView) findViewById(R.id.toktv_tab_selected);
            selectedIcon.setImageResource(iconId);
            selectedIcon.setContentDescription(contentDescription);
            unselectedIcon = (ImageView) findViewById(R.id.toktv_tab_unselected);
            unselectedIcon.setImageResource(iconId);
            unselectedIcon.setContentDescription(contentDescription);
            badgeView = findViewById(R.id.toktv_tab_badge);
        }

        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
        }

        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attached = false;
        }

        /**
         * Does nothing when the state is unchanged; INVISIBLE keeps the hidden icon's space so the
         * two icons stay stacked.
         */
        public void setSelected(boolean selected) {
            if (selected != selectedState) {
                selectedState = selected;
                if (attached) {
                    if (selectedState) {
                        FadeIn.create(selectedIcon).start();
                        FadeOut.create(unselectedIcon).start();
                    } else {
                        FadeOut.create(selectedIcon).start();
                        FadeIn.create(unselectedIcon).start();
                    }
                } else if (selectedState) {
                    selectedIcon.setVisibility(VISIBLE);
                    unselectedIcon.setVisibility(INVISIBLE);
                } else {
                    selectedIcon.setVisibility(INVISIBLE);
                    unselectedIcon.setVisibility(VISIBLE);
                }
            }

        }

        /**
         * Same rule as setSelected: skipped when unchanged, faded when attached, set directly
         * otherwise.
         */
        public void setBadgeVisibility(boolean visible) {
            if (visible != badgeVisible) {
                badgeVisible = visible;
                if (attached) {
                    if (badgeVisible) {
                        FadeIn.create(badgeView).start();
                    } else {
                        FadeOut.create(badgeView).start();
                    }
                } else if (badgeVisible) {
                    badgeView.setVisibility(VISIBLE);
                } else {
                    badgeView.setVisibility(INVISIBLE);
                }
            }

        }
    }

    /**
     * Base for each page; tabView is assigned by MainActivity during onCreate and is null until
     * then.
     */
    public abstract static class Tab {
        protected MainActivity.Navigator host;
        protected Activity activity;
        protected MainActivity.TabView tabView;

        protected Tab(Activity activity, MainActivity.Navigator host) {
            this.activity = activity;
            this.host = host;
        }

        public abstract int getTitleRes();

        public abstract int getIconRes();

        public abstract void onSelected();

        public abstract void onDeselected();

        public abstract Fragment createFragment();
    }

    /**
     * Runs its action after the FAB has finished hiding, or at once if it is already hidden. Both
     * paths end with runNextPending; without it busy would stay true and the queue would stall.
     */
    private class HideFabRunnable implements Runnable {
        private Runnable action;

        public HideFabRunnable(Runnable action) {
            this.action = action;
        }

        public void run() {
            if (fabShown) {
                fabShown = false;
                fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                    public void onHidden(FloatingActionButton fab) {
                        super.onHidden(fab);
                        if (HideFabRunnable.this.action != null) {
                            HideFabRunnable.this.action.run();
                        }

                        runNextPending();
                    }
                });
            } else {
                if (action != null) {
                    action.run();
                }

                runNextPending();
            }

        }
    }

    /**
     * The action runs before the FAB shows, the opposite order from HideFabRunnable; the queue
     * continues after onShown or at once if the FAB is already shown.
     */
    private class ShowFabRunnable implements Runnable {
        private Runnable action;

        public ShowFabRunnable(Runnable action) {
            this.action = action;
        }

        public void run() {
            if (action != null) {
                action.run();
            }

            if (!fabShown) {
                fabShown = true;
                fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
                    public void onShown(FloatingActionButton fab) {
                        super.onShown(fab);
                        MainActivity.this.runNextPending();
                    }
                });
            } else {
                MainActivity.this.runNextPending();
            }

        }
    }

    private class ActivityController implements MainActivity.Navigator {
        public void showTitle(String title) {
            setActionBarTitle(title);
        }

        /**
         * A null handler restores the activity's own back behaviour based on showBack; a non-null
         * one always shows the up arrow.
         */
        public void setFinishCallback(BackHandler handler) {
            if (handler != null) {
                setHomeAsUp(true);
                setBackHandler(handler);
            } else {
                updateBackNavigation();
            }

        }

        public void setItems(List<ActionItem> items) {
            setMenuItems(items);
        }

        /**
         * A non-null header view sets the scroll flags to 0 so the toolbar stays put; null
         * restores the flags captured in onCreate.
         */
        public void setHeaderView(View headerView) {
            setCustomTitleView(headerView);
            if (headerView != null) {
                setToolbarScrollFlags(0);
            } else {
                setToolbarScrollFlags(defaultScrollFlags);
            }

        }

        /**
         * Shows BaseActivity's progress indicator; hideBars hides it.
         */
        public void showBars() {
            showProgress();
        }

        public void hideBars() {
            hideProgress();
        }

        /**
         * Queues under the list's monitor and starts posting only when no transition is in
         * progress; otherwise the running one reaches this entry later.
         */
        public void postShowingFab(Runnable action) {
            synchronized (pending) {
                pending.add(new ShowFabRunnable(action));
                if (!busy) {
                    runNextPending();
                }

            }
        }

        public void postHidingFab(Runnable action) {
            synchronized (pending) {
                pending.add(new HideFabRunnable(action));
                if (!busy) {
                    runNextPending();
                }

            }
        }
    }

    /**
     * The only calls tabs use to change the activity's toolbar, back handling, progress indicator
     * and FAB.
     */
    public interface Navigator {
        void showTitle(String title);

        void setFinishCallback(BackHandler handler);

        void setItems(List<ActionItem> items);

        void setHeaderView(View headerView);

        void showBars();

        void hideBars();

        void postShowingFab(Runnable action);

        void postHidingFab(Runnable action);
    }
}
