/*
 * Shows one list of fixtures in a RecyclerView. setFixtures switches between a loader for null, a
 * no-data view for an empty array, and the list. Each row binds a FixturesEntry to text and image
 * views and remembers the entry's match key, so a tap reports that key to FixtureClickListener.
 * Kick-off times are formatted with a resource pattern in the AppState.language locale.
 */
package tv.tok.realmadridchina.ui.fragments.competitions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.FixturesEntry;
import tv.tok.realmadridchina.soldanor.MatchStatus;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;

public class FixturesListView extends FrameLayout {

    private Context context;
    private ViewGroup container;
    private RecyclerView recyclerView;

    private FixturesEntry[] fixtures;

    private SimpleDateFormat dateFormat;

    private FixturesAdapter adapter;

    /**
     * Turns null text fields into an empty string before they are set on the views.
     */
    private String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private FixtureClickListener listener;
    public void setListener(FixtureClickListener listener) {
        this.listener = listener;
    }

    public FixturesListView(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context) {
        this.context = context;
        dateFormat = new SimpleDateFormat(context.getString(R.string.match_date_time_format), new Locale(tv.tok.realmadridchina.AppState.language));

        adapter = new FixturesAdapter();

        final LayoutInflater inflater = LayoutInflater.from(this.context);

        // Inflating with this as root attaches the layout and returns this view itself, so
        // container is this FrameLayout.
        container = (ViewGroup)inflater.inflate(R.layout.fragment_competitions_fixtures, this);
        recyclerView = (RecyclerView)container.findViewById(R.id.fixtures_items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * null shows the loader, an empty array shows the no-data view, and a non-empty array shows
     * the list; in every case the adapter is refreshed.
     */
    public void setFixtures(FixturesEntry[] fixtures) {
        this.fixtures = fixtures;

        if (container != null) {
            if (this.fixtures != null) {
                container.findViewById(R.id.fixtures_loader).setVisibility(INVISIBLE);
                
                if (this.fixtures.length > 0) {
                    container.findViewById(R.id.nodata).setVisibility(INVISIBLE);
                    recyclerView.setVisibility(VISIBLE);
                }
                else {
                    container.findViewById(R.id.nodata).setVisibility(VISIBLE);
                    recyclerView.setVisibility(INVISIBLE);
                }
            }
            else {
                container.findViewById(R.id.fixtures_loader).setVisibility(VISIBLE);
                container.findViewById(R.id.nodata).setVisibility(INVISIBLE);
                recyclerView.setVisibility(INVISIBLE);
            }
            
            // getItemCount returns 0 for a null array, so refreshing in the loader state leaves
            // the list empty.
            adapter.notifyDataSetChanged();
        }
    }

    private class FixtureViewHolder extends RecyclerView.ViewHolder {

        /**
         * The matchKey of the bound entry. Clicks are ignored while it is null, before the first
         * bind or when the entry has no key.
         */
        private String key;

        private tv.tok.realmadridchina.ui.sharedviews.TextView dateText;
        private WebImageView homeLogo;
        private WebImageView awayLogo;
        
        private tv.tok.realmadridchina.ui.sharedviews.TextView homeTeam;
        private tv.tok.realmadridchina.ui.sharedviews.TextView awayTeam;
        private tv.tok.realmadridchina.ui.sharedviews.TextView result;

        private tv.tok.realmadridchina.ui.sharedviews.TextView matchday;
        private tv.tok.realmadridchina.ui.sharedviews.TextView competition;
        
        private tv.tok.realmadridchina.ui.sharedviews.TextView status;

        private FixtureViewHolder(ViewGroup container) {
            // Inflated against the parent without attaching it, as RecyclerView adds item views
            // itself.
            super(LayoutInflater.from(context).inflate(R.layout.fragment_competitions_fixtures_item, container, false));

            dateText = (tv.tok.realmadridchina.ui.sharedviews.TextView) itemView.findViewById(R.id.fixtures_item_date_time);
            homeLogo = (WebImageView)itemView.findViewById(R.id.fixtures_item_home_logo);
            awayLogo = (WebImageView)itemView.findViewById(R.id.fixtures_item_away_logo);

            homeTeam = (tv.tok.realmadridchina.ui.sharedviews.TextView) itemView.findViewById(R.id.fixtures_item_home_team);
            awayTeam = (tv.tok.realmadridchina.ui.sharedviews.TextView) itemView.findViewById(R.id.fixtures_item_away_team);
            result = (tv.tok.realmadridchina.ui.sharedviews.TextView) itemView.findViewById(R.id.fixtures_item_result);

            matchday = (tv.tok.realmadridchina.ui.sharedviews.TextView) itemView.findViewById(R.id.fixtures_item_matchday);
            competition = (tv.tok.realmadridchina.ui.sharedviews.TextView) itemView.findViewById(R.id.fixtures_item_competition);

            status = (tv.tok.realmadridchina.ui.sharedviews.TextView) itemView.findViewById(R.id.fixtures_item_status);

            // key is read when the click happens, so a recycled holder reports the entry it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && key != null)
                        listener.onFixtureClicked(key);
                }
            });
        }

        private void bind(FixturesEntry fixturesEntry) {
            // A missing kick-off time leaves the date blank.
            dateText.setText(fixturesEntry.kickOffTimeUTC == null ? "" : dateFormat.format(fixturesEntry.kickOffTimeUTC));

            homeLogo.setImageUrl(fixturesEntry.homeTeamLogoURL);
            awayLogo.setImageUrl(fixturesEntry.awayTeamLogoURL);

            homeTeam.setText(orEmpty(fixturesEntry.homeTeamName));
            awayTeam.setText(orEmpty(fixturesEntry.awayTeamName));

            matchday.setText(orEmpty(fixturesEntry.matchDay));
            competition.setText(orEmpty(fixturesEntry.competition));

            // Before kick-off the result shows "-" and the status is empty. Otherwise the scores
            // are joined, for example homeScore 2 and awayScore 1 give "2 - 1", and the localized
            // status is shown.
            if (MatchStatus.isPreMatch(fixturesEntry.status)) {
                result.setText("-");
                status.setText("");
            }
            else {
                result.setText(String.valueOf(fixturesEntry.homeScore) + " - " + String.valueOf(fixturesEntry.awayScore));

                status.setText(orEmpty(fixturesEntry.localizedStatus));
            }

            // Set on every bind, so a reused holder always reports its latest entry.
            key = fixturesEntry.matchKey;
        }
    }

    /**
     * A raw adapter: holders are created as FixtureViewHolder and cast back to it on bind.
     */
    private class FixturesAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFixture((FixtureViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFixtureHolder(parent, viewType);
        }

        public FixtureViewHolder createFixtureHolder(ViewGroup parent, int viewType) {
            return new FixtureViewHolder(parent);
        }

        public void bindFixture(FixtureViewHolder holder, int position) {
            // Called only for positions below getItemCount, so fixtures is non-null here.
            holder.bind(fixtures[position]);
        }

        @Override
        public int getItemCount() {
            return fixtures == null ? 0 : fixtures.length;
        }
    }

    /**
     * Receives the matchKey of the tapped fixture row.
     */
    public static interface FixtureClickListener {
        public void onFixtureClicked(String key);
    }
    
}
