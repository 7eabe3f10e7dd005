/*
 * Shows a standings page and a fixtures page in a ViewPager linked to a TabLayout. The inner
 * adapter builds each page as a custom view and registers it in pages under a string key. Each
 * page's selected sub-page lives in its own state bundle. The bundle is read when the page is
 * built and written back when the page or the fragment view is torn down. saveState and
 * restoreState move both bundles through the inherited savedState. Page selections are reported to
 * analytics, and fixture clicks reach the CompetitionsListener as content ids.
 */
package tv.tok.realmadridchina.ui.fragments.competitions;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;

public class CompetitionsFragment extends BaseContentFragment {

    /**
     * Set in onCreateView and used later by the adapter and the analytics listener, so it is null
     * until the view has been created.
     */
    private Context context;

    /**
     * These per-tab bundles outlive the page views: the views write their selected page into them
     * and read it back when a page is rebuilt.
     */
    private final Bundle standingsState = new Bundle();
    private final Bundle fixturesState = new Bundle();
    /**
     * Keyed by "standings" or "fixtures", the objects instantiateItem returns, so destroyItem and
     * isViewFromObject can map a key back to its view.
     */
    private final Map<Object, View> pages = new HashMap<>();

    private CompetitionsListener listener;
    public void setListener(CompetitionsListener listener) {
        this.listener = listener;
    }

    @Override public String getTitle(Context context) {
        return context.getString(R.string.competitions_title);
    }

    @Override public float getAppBarElevation(Context context) {
        return 0;
    }

    @Override public void saveState() {
        super.saveState();

        savedState.putBundle("mStandingsState", standingsState);
        savedState.putBundle("mFixturesState", fixturesState);
    }

    @Override public void restoreState() {
        super.restoreState();

        // Relies on both keys being present in savedState, as put there by saveState; putAll
        // merges the entries into the existing tab bundles.
        standingsState.putAll(savedState.getBundle("mStandingsState"));
        fixturesState.putAll(savedState.getBundle("mFixturesState"));
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();

        final ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_competitions, container, false);

        final TabLayout tabs = (TabLayout)root.findViewById(R.id.tabs);

        final ViewPager pager = (ViewPager)root.findViewById(R.id.pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the adapter order, 0 standings and 1 fixtures; any other
                // position is not tracked.
                switch (position) {
                    case 0: tv.tok.Analytics.track(context, "App", "Competitions", "Standings"); break;
                    case 1: tv.tok.Analytics.track(context, "App", "Competitions", "Fixtures"); break;
                }            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(new TabPagerAdapter());

        // setupWithViewPager builds one tab per adapter page from getPageTitle, so the adapter
        // must be set first. The loop then swaps each tab's view for the view_tab layout.
        tabs.setupWithViewPager(pager);
        for (int i = 0; i < tabs.getTabCount(); i ++)
            tabs.getTabAt(i).setCustomView(R.layout.view_tab);

        tv.tok.Analytics.trackScreen(context, "Competitions");
        // The pager opens on position 0, so the standings event is sent here once when the view is
        // created.
        tv.tok.Analytics.track(context, "App", "Competitions", "Standings");

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // On view teardown each live page saves its selection into its tab bundle and disconnects
        // its data client, so a rebuilt view can restore the same sub-page.
        for (View view : pages.values()) {
            if (view instanceof StandingsView) {
                final StandingsView standingsView = (StandingsView)view;
                standingsView.saveState(standingsState);
                standingsView.unload();
            }
            else if (view instanceof FixturesGroupView) {
                final FixturesGroupView fixturesView = (FixturesGroupView)view;
                fixturesView.saveState(fixturesState);
                fixturesView.unload();
            }
        }
    }

    /**
     * A fixed two-page adapter whose page objects are the string keys in pages rather than the
     * views themselves.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() { return 2; }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return getString(R.string.competitions_tab_standings);
                case 1: return getString(R.string.competitions_tab_fixtures);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            switch (position) {
                case 0: {
                    StandingsView standingsView = new StandingsView(context);
                    // The view is registered before load, and restoreState runs after load, so the
                    // saved selected page is in place before the view shows its data.
                    pages.put("standings", standingsView);
                    container.addView(standingsView);
                    standingsView.load();
                    standingsView.restoreState(standingsState);
                    return "standings";
                }

                case 1: {
                    FixturesGroupView fixturesView = new FixturesGroupView(context);
                    pages.put("fixtures", fixturesView);
                    // A click on a fixture inside this page is passed on as a content id; it is
                    // dropped while no CompetitionsListener is set.
                    fixturesView.setListener(new FixturesGroupView.FixturesSelectionListener() {
                        @Override
                        public void onMonthSelected(String contentId) {
                            if (listener != null)
                                listener.onContentSelected(contentId);
                        }
                    });
                    container.addView(fixturesView);
                    fixturesView.load();
                    fixturesView.restoreState(fixturesState);
                    return "fixtures";
                }
            }

            // Positions other than 0 and 1 produce no page.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is looked up by the key instantiateItem returned; an unknown key is
            // ignored.
            final View view = pages.get(object);
            if (view == null) return;

            container.removeView(view);

            // The standings page only disconnects here, while the fixtures page first saves its
            // selection into fixturesState.
            if (view instanceof StandingsView) {
                final StandingsView standingsView = (StandingsView)view;
                standingsView.unload();
            }
            else if (view instanceof FixturesGroupView) {
                final FixturesGroupView fixturesView = (FixturesGroupView)view;
                fixturesView.saveState(fixturesState);
                fixturesView.unload();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A view belongs to a key only if it is the exact instance registered for that key in
            // pages.
            return view == pages.get(object);
        }
    }

    /**
     * Implemented by the host to receive the content id chosen on the fixtures page.
     */
    public interface CompetitionsListener {
        void onContentSelected(String key);
    }
}
