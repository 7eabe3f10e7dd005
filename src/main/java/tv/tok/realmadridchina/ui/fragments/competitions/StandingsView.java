/*
 * Shows league standings with one pager page per competition, titled in a SectionSelector. load
 * connects a DataClient whose StandingsCallback pulls the competitions out of each Data update and
 * passes on only changed arrays to showCompetitions. showCompetitions fills the selector with
 * names and the pager with one StandingsView2 per competition code. Pages are started when they
 * are built and stopped when destroyed, and load and unload also start and stop every live page.
 * The selector and pager drive each other, and selectedPage records the current page for
 * saveState.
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

import java.util.HashMap;
import java.util.Map;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Competition;
import tv.tok.realmadridchina.soldanor.Data;
import tv.tok.realmadridchina.soldanor.DataListener;
import tv.tok.realmadridchina.ui.sharedviews.SectionSelector;

public class StandingsView extends FrameLayout {

    private PagerAdapter adapter;
    private View loaderView;
    private Context context;
    private tv.tok.realmadridchina.soldanor.DataClient client;
    private ViewPager pager;
    private SectionSelector selector;

    /**
     * Holds the competition codes, not display names; they serve as page keys and set the adapter
     * count.
     */
    private String[] sectionNames;
    /**
     * True from construction until the first showCompetitions call swaps the loader for the
     * selector and pager.
     */
    private boolean initialized;

    /**
     * Maps a competition code to its live StandingsView2 page.
     */
    private final Map<Object, View> pages = new HashMap<>();
    
    public StandingsView(Context context) {
        super(context);
        this.context = context;

        final LayoutInflater inflater = LayoutInflater.from(context);
        
        final View view = inflater.inflate(R.layout.fragment_competitions_standings__group, this, false);
        loaderView = view.findViewById(R.id.competitions_loader);
        selector = (SectionSelector) view.findViewById(R.id.competition_selector);
        pager = (ViewPager) view.findViewById(R.id.competition_standings_pager);
        
        addView(view);

        selector.setListener(new SectionSelector.OnSectionChangeListener() {
            @Override
            public void onSectionChanged(int position) {
                pager.setCurrentItem(position, true);
            }
        });
        
        adapter = new StandingsPagerAdapter();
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
     * The client is created once; later unload and load disconnect and reconnect, stopping and
     * restarting the registered pages.
     */
    public void load() {
        if (client == null)
            client = new tv.tok.realmadridchina.soldanor.DataClient(context, new StandingsCallback());
        
        client.connect();

        for(View view : pages.values()) {
            if (view instanceof StandingsView2) {
                ((StandingsView2)view).start();
            }
        }
    }
    
    public void unload() {
        // Must follow a load call, because the client is only created in load.
        client.disconnect();

        for(View view : pages.values()) {
            if (view instanceof StandingsView2) {
                ((StandingsView2)view).stop();
            }
        }
    }

    /**
     * Starts at 0; restoreState sets -1 when the bundle has no saved value, and that value is then
     * passed to the selector and pager as-is.
     */
    private int selectedPage = 0;

    public void saveState(Bundle savedInstanceState) {
        savedInstanceState.putInt("mSelectedPage", selectedPage);
    }

    public void restoreState(Bundle savedInstanceState) {
        selectedPage = savedInstanceState.getInt("mSelectedPage", -1);
    }
    
    private class StandingsCallback extends DataListener.DataListenerStub {
        
        Competition[] competitions;
        
        /**
         * Synchronized on the callback, so two updates are never compared and stored at the same
         * time.
         */
        @Override public synchronized void onData(Data data) throws RemoteException {
            boolean change;
            Competition[] newCompetitions = data.getCompetitions();

            // A missing competitions array becomes empty, so showCompetitions receives zero
            // sections instead of null.
            if (newCompetitions == null) newCompetitions = new Competition[0];

            // For example, a first update, or a change from 3 to 4 competitions, always counts as
            // a change; with equal lengths the entries are compared in order with equals.
            if (competitions == null || competitions.length != newCompetitions.length) {
                change = true;
            }
            else {
                change = false;
                for (int i = 0; i < newCompetitions.length; i ++) {
                    if (!newCompetitions[i].equals(competitions[i])) {
                        change = true;
                        break;
                    }
                }
            }
            
            if (change) {
                competitions = newCompetitions;
                showCompetitions(newCompetitions);
            }
        }
    }

    /**
     * Maps competitions to selector titles and page keys, then refreshes the pager.
     */
    private void showCompetitions(Competition[] competitions) {
        if (initialized) {
            loaderView.setVisibility(GONE);
            selector.setVisibility(VISIBLE);
            pager.setVisibility(VISIBLE);
            
            initialized = false;
        }
        
        if (competitions == null) {
            selector.setSections(null);

            sectionNames = null;
            adapter.notifyDataSetChanged();
        }
        else {
            // These locals shadow the field: names go to the selector, and codes become the field
            // used as page keys.
            final String[] sectionNames = new String[competitions.length];
            final String[] sectionKeys = new String[competitions.length];
            for (int i = 0; i < competitions.length; i ++ ) {
                sectionNames[i] = competitions[i].name;
                sectionKeys[i] = competitions[i].code;
            }
            
            // The selector is filled and the keys stored before notifyDataSetChanged, so the pager
            // sees the new count before it jumps to selectedPage.
            selector.applySections(sectionNames, selectedPage);
            this.sectionNames = sectionKeys;

            adapter.notifyDataSetChanged();
            pager.setCurrentItem(selectedPage, false);
        }
    }

    private class StandingsPagerAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            return sectionNames == null ? 0 : sectionNames.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StandingsView2 standingsLeagueView = new StandingsView2(context);
            pages.put(sectionNames[position], standingsLeagueView);
            standingsLeagueView.setCompetitionKey(sectionNames[position]);
            container.addView(standingsLeagueView);
            // Each new page starts right away; destroyItem stops it, and unload and load stop and
            // restart it.
            standingsLeagueView.start();
            return sectionNames[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final View view = pages.remove(object);
            if (view == null) return;

            // The page is stopped before it is detached from the pager.
            if (view instanceof StandingsView2) {
                ((StandingsView2)view).stop();
            }
            
            container.removeView(view);
        }

        /**
         * Finds the key's index in the new codes so surviving pages keep their views. For example,
         * keys [A,B,C] becoming [B,C] moves B from 1 to 0, while A returns POSITION_NONE and is
         * destroyed.
         */
        @Override
        public int getItemPosition(Object object) {
            if (sectionNames != null) {
                for (int i = 0; i < sectionNames.length; i ++) {
                    if (object == null ? sectionNames[i] == null : object.equals(sectionNames[i])) return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A view belongs to a key only if it is the exact instance stored for that code in
            // pages.
            return view == pages.get(object);
        }
    }
    
}
