/*
 * Shows live statistics for one match: a MatchBar plus three panes (teams, commentary and
 * summary). The panes sit either in tabs of a ViewPager or directly in the layout, depending on
 * which ids the inflated layout contains. The view's own MatchClient subscription sends match
 * updates to the bar and to AppState.currentMatch, while each pane gets the match key and runs its
 * own start and stop. With a pager, MatchPagerAdapter creates and starts panes on demand and stops
 * them when they are destroyed. start and stop on this view connect the subscription and toggle
 * the panes that are still attached. Analytics records which pane is shown.
 */
package tv.tok.realmadridchina.ui.fragments.match;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import tv.tok.Analytics;
import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchListener;
import tv.tok.realmadridchina.soldanor.MatchPlayer;
import tv.tok.realmadridchina.ui.sharedviews.MatchBar;

@SuppressLint("ViewConstructor")
public class MatchStatsView extends FrameLayout {

    private Context context;
    private String matchKey;
    /**
     * Null for an empty key; start and stop then only drive the panes.
     */
    private MatchClient subscription;

    private MatchBar matchBar;

    /**
     * Only panes found by id in the inflated layout; panes created by the pager adapter live in
     * its map instead.
     */
    private MatchTeamsView teamsView;
    private MatchCommentaryView commentaryView;
    private MatchSummaryView summaryView;

    private MatchPagerAdapter pagerAdapter;
    /**
     * Set by stop when a pager exists so that the next start restarts the attached pager panes. It
     * starts false because instantiateItem already starts each pane, which avoids a double start
     * on the first start call.
     */
    private boolean pagerPanesStopped;

    private Match match;

    public MatchStatsView(@NonNull Context context, String matchKey) {
        super(context);

        this.context = context;
        this.matchKey = matchKey;

        if (!TextUtils.isEmpty(this.matchKey))
            subscription = new MatchClient(this.context, this.matchKey, new MatchStatsListener());

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        layoutInflater.inflate(R.layout.fragment_match_stats, this, true);

        matchBar = (MatchBar) findViewById(R.id.matchbar);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        teamsView = (MatchTeamsView) findViewById(R.id.match_teams);
        commentaryView = (MatchCommentaryView) findViewById(R.id.match_commentary);
        summaryView = (MatchSummaryView) findViewById(R.id.match_summary);

        // Without both views no adapter is made, pagerAdapter stays null, and start and stop skip
        // the pager panes.
        if (tabLayout != null && viewPager != null) {
            pagerAdapter = new MatchPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            // setupWithViewPager creates one tab per adapter page, three here, and each tab gets
            // the shared view_tab layout.
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                tab.setCustomView(R.layout.view_tab);
            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {}

                @Override
                public void onPageSelected(int page) {
                    // Page indexes match getPageTitle and instantiateItem (0 teams, 1 commentary,
                    // 2 summary); other values are not tracked.
                    switch (page) {
                        case 0:
                            Analytics.track(MatchStatsView.this.context, "App", "Match Teams", MatchStatsView.this.matchKey);
                            break;
                        case 1:
                            Analytics.track(MatchStatsView.this.context, "App", "Match Commentary", MatchStatsView.this.matchKey);
                            break;
                        case 2:
                            Analytics.track(MatchStatsView.this.context, "App", "Match Summary", MatchStatsView.this.matchKey);
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {}
            });
            // By default start selecting commentary
            viewPager.setCurrentItem(1);
        } else {
            // With no pager there is no page selection to track, so all three panes are recorded
            // once at construction.
            Analytics.track(context, "App", "Match Teams", matchKey);
            Analytics.track(context, "App", "Match Commentary", matchKey);
            Analytics.track(context, "App", "Match Summary", matchKey);
        }

        // The match is still null here, so this only sets AppState.currentMatch to null; the bar
        // fills when onMatch arrives.
        updateMatch();
    }

    /**
     * Each pane gets the key before start. These fields are null when the layout lacks those
     * views; pager panes are started by the adapter and restarted here after a stop.
     */
    public void start() {
        if (subscription != null)
            subscription.connect();
        if (pagerAdapter != null && pagerPanesStopped) {
            setPagerPanesRunning(true);
            pagerPanesStopped = false;
        }
        if (teamsView != null) {
            teamsView.setMatchKey(matchKey);
            teamsView.start();
        }
        if (commentaryView != null) {
            commentaryView.setMatchKey(matchKey);
            commentaryView.start();
        }
        if (summaryView != null) {
            summaryView.setMatchKey(matchKey);
            summaryView.start();
        }
    }

    public void stop() {
        if (subscription != null)
            subscription.disconnect();

        if (teamsView != null)
            teamsView.stop();
        if (commentaryView != null)
            commentaryView.stop();
        if (summaryView != null)
            summaryView.stop();
        if (pagerAdapter != null) {
            setPagerPanesRunning(false);
            pagerPanesStopped = true;
        }
    }

    /**
     * Only views still attached to a container are toggled. destroyItem removes a view from the
     * pager but leaves it in the map, so a null parent marks a pane that is destroyed and already
     * stopped.
     */
    private void setPagerPanesRunning(boolean running) {
        for (View view : pagerAdapter.views.values()) {
            if (view.getParent() == null)
                continue;
            if (view instanceof MatchTeamsView) {
                if (running) ((MatchTeamsView) view).start(); else ((MatchTeamsView) view).stop();
            } else if (view instanceof MatchCommentaryView) {
                if (running) ((MatchCommentaryView) view).start(); else ((MatchCommentaryView) view).stop();
            } else if (view instanceof MatchSummaryView) {
                if (running) ((MatchSummaryView) view).start(); else ((MatchSummaryView) view).stop();
            }
        }
    }

    private void updateMatch() {
        if (match != null) {
            // Keeps the screen on while the match is live and lets it sleep otherwise.
            matchBar.setKeepScreenOn(match.live);
            matchBar.setMatch(match);
        }

        // Written even when match is null; MatchFragment writes the same field.
        AppState.currentMatch = match;
    }

    private class MatchPagerAdapter extends PagerAdapter {

        /**
         * Keyed by the string tag each page returns from instantiateItem. Entries are overwritten
         * when a page is recreated and are never removed.
         */
        private final Map<Object, View> views;

        public MatchPagerAdapter() {
            views = new HashMap<>();
        }

        @Override
        public int getCount() {
            // Fixed at three panes; every switch in this adapter relies on positions 0 to 2.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.match_tab_teams);
                case 1:
                    return context.getString(R.string.match_tab_commentary);
                case 2:
                    return context.getString(R.string.match_tab_summary);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A position outside 0 to 2 adds nothing and returns null.
            Object item = null;
            View view = null;

            switch (position) {
                case 0:
                    item = "teams";
                    view = new MatchTeamsView(context);
                    // Registering the pane in the map lets isViewFromObject and
                    // setPagerPanesRunning find it; a recreated page replaces the old entry under
                    // the same tag.
                    views.put(item, view);
                    container.addView(view);
                    ((MatchTeamsView)view).setMatchKey(matchKey);
                    ((MatchTeamsView)view).start();
                    break;
                case 1:
                    item = "commentary";
                    view = new MatchCommentaryView(context);
                    views.put(item, view);
                    container.addView(view);
                    ((MatchCommentaryView)view).setMatchKey(matchKey);
                    ((MatchCommentaryView)view).start();
                    break;
                case 2:
                    item = "summary";
                    view = new MatchSummaryView(context);
                    views.put(item, view);
                    container.addView(view);
                    ((MatchSummaryView)view).setMatchKey(matchKey);
                    ((MatchSummaryView)view).start();
                    break;
            }
            // The returned tag is the pager's page object, and isViewFromObject maps it back to a
            // view through the map.
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The pane is stopped before removal so that its updates end with the page; its map
            // entry stays, which setPagerPanesRunning handles through the parent check.
            View view = views.get(object);
            if (view != null) {
                if (view instanceof MatchTeamsView)
                    ((MatchTeamsView)view).stop();
                else if (view instanceof MatchCommentaryView)
                    ((MatchCommentaryView)view).stop();
                else if (view instanceof MatchSummaryView)
                    ((MatchSummaryView)view).stop();
                container.removeView(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison with the mapped view, so an older view cannot match a tag whose
            // entry now holds a newer view.
            return views.get(object) == view;
        }

    }

    // region Subscription
    private class MatchStatsListener extends MatchListener.Stub {

        @Override
        public void onHomePlayers(MatchPlayer[] homePlayers) throws RemoteException { }

        @Override
        public void onAwayPlayers(MatchPlayer[] awayPlayers) throws RemoteException { }

        @Override
        public void onComments(MatchComment[] matchComments) throws RemoteException {
        }

        @Override
        public void onEvents(MatchEvent[] matchEvents) throws RemoteException {
        }

        @Override
        public void onMatch(Match match) throws RemoteException {
            // Only an unequal match updates the bar and AppState; the panes receive no match
            // changes from here.
            boolean matchModified = MatchStatsView.this.match == null || !MatchStatsView.this.match.equals(match);
            if (matchModified) {
                MatchStatsView.this.match = match;
                updateMatch();
            }
        }

    }
    // endregion

}
