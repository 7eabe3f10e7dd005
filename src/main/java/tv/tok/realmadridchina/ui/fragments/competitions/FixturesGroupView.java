/*
 * Shows fixtures grouped into sections by their kick-off time formatted with dateFormat, one pager
 * page per distinct formatted string. load connects a FixturesClient whose FixturesCallback drops
 * repeated identical arrays and hands new ones to showFixtures. showFixtures rebuilds
 * fixturesByDate, fills the SectionSelector and picks a page. The selector and pager drive each
 * other, and page changes update selectedPage, which saveState and restoreState carry through a
 * Bundle. Fixture clicks in the inner lists are passed on through FixturesSelectionListener.
 */
package tv.tok.realmadridchina.ui.fragments.competitions;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.FixturesEntry;
import tv.tok.realmadridchina.soldanor.FixturesListener;
import tv.tok.realmadridchina.ui.sharedviews.SectionSelector;

public class FixturesGroupView extends FrameLayout {

    private Context context;
    private View loaderView;
    private View noDataView;
    private SectionSelector selector;
    private View divider;
    private ViewPager pager;
    
    private PagerAdapter adapter;
    /**
     * True from construction until the first showFixtures call hides the loader; after that it
     * stays false.
     */
    private boolean initialized;
    
    private tv.tok.realmadridchina.soldanor.FixturesClient fixturesClient;

    /**
     * No time zone is set, so SimpleDateFormat formats in the device's default time zone; grouping
     * depends on that zone.
     */
    private SimpleDateFormat dateFormat;

    private FixturesSelectionListener listener;
    public void setListener(FixturesSelectionListener listener) {
        this.listener = listener;
    }

    public FixturesGroupView(Context context) {
        super(context);

        this.context = context;

        dateFormat = new SimpleDateFormat(context.getString(R.string.competitions_fixtures_month_year_format), new Locale(AppState.language));

        final LayoutInflater inflater = LayoutInflater.from(context);

        // Inflated without attaching and then added with addView, so this FrameLayout wraps the
        // layout's root.
        final View layout = inflater.inflate(R.layout.fragment_competitions_fixtures__group, this, false);

        loaderView = layout.findViewById(R.id.fixtures_loader);
        noDataView = layout.findViewById(R.id.fixtures_nodata);
        selector = (SectionSelector)layout.findViewById(R.id.fixtures_month_selector);
        divider = layout.findViewById(R.id.fixtures_divider);
        pager = (ViewPager)layout.findViewById(R.id.fixtures_pager);

        addView(layout);

        // A section tap scrolls the pager with animation, and a page change sets the selector and
        // selectedPage, so the two controls stay in step.
        selector.setListener(new SectionSelector.OnSectionChangeListener() {
            @Override
            public void onSectionChanged(int position) {
                pager.setCurrentItem(position, true);
            }
        });

        adapter = new FixturesPagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selector.setSelectedSection(position);
                selectedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        initialized = true;
    }

    /**
     * The client is created once and reused; each call reconnects it, and unload is its
     * counterpart.
     */
    public void load() {
        if (fixturesClient == null)
            fixturesClient = new tv.tok.realmadridchina.soldanor.FixturesClient(context, new FixturesCallback());
        
        fixturesClient.connect();
    }
    
    public void unload() {
        // Must follow a load call, because fixturesClient is only created in load.
        fixturesClient.disconnect();
    }

    /**
     * -1 means no saved choice; showFixtures then picks the current section or the last one.
     */
    private int selectedPage = -1;

    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("mSelectedPage", selectedPage);
    }

    public void restoreState(Bundle savedInstanceState) {
        selectedPage = savedInstanceState.getInt("mSelectedPage", -1);
    }

    /**
     * Sorts the entries into date-string sections and shows them, or shows the no-data view when
     * there are none.
     */
    private void showFixtures(FixturesEntry[] fixtures) {
        if (initialized) {
            loaderView.setVisibility(GONE);
            initialized = false;
        }

        if (fixtures != null && fixtures.length > 0) {
            final List<String> dates = new ArrayList<>();
            final Map<String, List<FixturesEntry>> fixturesMap = new HashMap<>();

            for (FixturesEntry entry : fixtures) {
                // Entries without a kick-off time are skipped, so an input made only of such
                // entries ends with zero sections.
                if (entry.kickOffTimeUTC == null) continue;

                final String dateString = dateFormat.format(entry.kickOffTimeUTC);
                // Sections keep first-seen order rather than date order. For example, entries
                // formatted Jan, Feb, Jan give sections [Jan, Feb], with two entries under Jan.
                if (dates.contains(dateString)) {
                    fixturesMap.get(dateString).add(entry);
                }
                else {
                    dates.add(dateString);
                    final List<FixturesEntry> list = new ArrayList<>();
                    list.add(entry);
                    fixturesMap.put(dateString, list);
                }
            }

            final String[] sections = dates.toArray(new String[dates.size()]);
            fixturesByDate = new FixturesEntry[sections.length][];

            if (sections.length > 0) {
                // A local copy is used, so picking a default here does not change the field; the
                // field only changes through onPageSelected when the pager moves.
                int selectedPage = this.selectedPage;
                final String currentDate = dateFormat.format(new Date());
                for (int i = 0; i < sections.length; i ++) {
                    final List<FixturesEntry> pageList = fixturesMap.get(sections[i]);
                    fixturesByDate[i] = pageList.toArray(new FixturesEntry[pageList.size()]);

                    // For a saved -1 and sections [Jan, Feb, Mar] with the current date formatting
                    // to Feb, i=1 is chosen. If no section matches, i=2, the last one, is chosen,
                    // so the result is never -1.
                    if (selectedPage == -1 &&
                            (currentDate.equals(sections[i]) || i == sections.length - 1)) {
                        selectedPage = i;
                    }
                }

                noDataView.setVisibility(INVISIBLE);
                selector.setVisibility(VISIBLE);
                divider.setVisibility(VISIBLE);
                pager.setVisibility(VISIBLE);
                
                // The selector is filled first, then the adapter count is refreshed, and only then
                // is the pager jumped to the page without animation, because setCurrentItem
                // depends on the new count.
                selector.applySections(sections, selectedPage);
                adapter.notifyDataSetChanged();
                pager.setCurrentItem(selectedPage, false);
            }
            else {
                // Reached when every entry lacked a kick-off time.
                noDataView.setVisibility(VISIBLE);
                selector.setVisibility(INVISIBLE);
                divider.setVisibility(INVISIBLE);
                pager.setVisibility(INVISIBLE);

                selector.setSections(null);
                fixturesByDate = null;

                adapter.notifyDataSetChanged();
            }
        }
        else {
            noDataView.setVisibility(VISIBLE);
            selector.setVisibility(INVISIBLE);
            divider.setVisibility(INVISIBLE);
            pager.setVisibility(INVISIBLE);

            selector.setSections(null);
            fixturesByDate = null;
            
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One array per section, in the same order as the selector's sections; null when there is
     * nothing to show, which makes the adapter count 0.
     */
    private FixturesEntry[][] fixturesByDate;
    
    private class FixturesPagerAdapter extends PagerAdapter {

        /**
         * Keyed by the section arrays themselves. Arrays compare by identity, so each rebuild in
         * showFixtures produces new keys.
         */
        Map<Object, View> pages = new HashMap<>();
        
        @Override
        public int getCount() {
            return fixturesByDate == null ? 0 : fixturesByDate.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as gone, so notifyDataSetChanged destroys and recreates all
            // pages from the new fixturesByDate.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final FixturesListView fixturesListView = new FixturesListView(context);
            pages.put(fixturesByDate[position], fixturesListView);
            fixturesListView.setFixtures(fixturesByDate[position]);
            fixturesListView.setListener(new FixturesListView.FixtureClickListener() {
                @Override
                public void onFixtureClicked(String contentId) {
                    if (listener != null)
                        listener.onMonthSelected(contentId);
                }
            });
            container.addView(fixturesListView);
            return fixturesByDate[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed so the map only holds pages that are live.
            final View view = pages.remove(object);
            if (view == null) return;

            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == pages.get(object);
        }
    }

    /**
     * Receives fixture lists from the client and forwards one to showFixtures only when it differs
     * from the last one forwarded.
     */
    private class FixturesCallback extends FixturesListener.FixturesListenerStub {
        private FixturesEntry[] lastFixtures;

        @Override public void onFixtures(FixturesEntry[] newFixtures) throws RemoteException {
            boolean update;

            // A null list is treated as empty, which leads showFixtures to the no-data state.
            if (newFixtures == null) newFixtures = new FixturesEntry[0];

            // With equal lengths the entries are compared one by one with equals. The first call,
            // with lastFixtures null, or a length change always updates.
            if (lastFixtures != null && lastFixtures.length == newFixtures.length) {
                update = false;

                for (int i = 0; i < newFixtures.length; i ++) {
                    update = !newFixtures[i].equals(lastFixtures[i]);

                    if (update) break;
                }
            }
            else update = true;

            if (update) {
                lastFixtures = newFixtures;
                showFixtures(newFixtures);
            }
        }
    }
    
    /**
     * Receives the matchKey of a clicked fixture, relayed from FixturesListView.
     */
    public static interface FixturesSelectionListener {
        public void onMonthSelected(String key);
    }
}
