/*
 * A FrameLayout that shows one competition's standings table in a RecyclerView, fed by a
 * StandingsClient subscription. setCompetitionKey creates the client with a StandingsListener, and
 * start and stop then connect and disconnect it. When the listener receives an entries array that
 * differs from the stored one, it replaces the stored array and calls rebuildRows. rebuildRows
 * flattens the entries into group header and entry rows, switches between the loader, "no data"
 * and the list, and notifies the adapter. The adapter reads the shared rows array to pick view
 * types and bind holders, and entry holders color each row by team, row parity and qualify type
 * using colors resolved once in the constructor.
 */
package tv.tok.realmadridchina.ui.fragments.competitions;

import android.content.Context;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.StandingsClient;
import tv.tok.realmadridchina.soldanor.StandingsEntry;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;
import tv.tok.realmadridchina.util.ResourceHelper;

public class StandingsView2 extends FrameLayout {
    private ViewGroup rootView;
    private RecyclerView recyclerView;
    private StandingsAdapter adapter;

    private Context context;
    private StandingsClient subscription;
    /**
     * Last standings array accepted from the listener; null means nothing has arrived yet, which
     * rebuildRows shows as the loading state.
     */
    private StandingsEntry[] entries;
    /**
     * Flattened header and entry items built from entries; positions here are adapter positions,
     * and the array is null whenever entries is null.
     */
    private ListItem[] rows;

    /**
     * Colors are resolved once here so that binding a row does not look up resources each time.
     */
    private int evenRowColor, oddRowColor, teamRowColor;
    private int qualifyColor0, qualifyColor1, qualifyColor2, qualifyColor3, qualifyColor4;
    private int qualifyColorMinus1, qualifyColorMinus2;

    public StandingsView2(Context context) {
        super(context);
        this.context = context;

        evenRowColor = ResourceHelper.getColor(context, R.color.table_even_row_color_bg);
        oddRowColor = ResourceHelper.getColor(context, R.color.table_odd_row_color_bg);
        teamRowColor = ResourceHelper.getColor(context, R.color.competitions_standings_team_bg);

        qualifyColor0 = ResourceHelper.getColor(context, R.color.competitions_standings_qualify_0);
        qualifyColor1 = ResourceHelper.getColor(context, R.color.competitions_standings_qualify_1);
        qualifyColor2 = ResourceHelper.getColor(context, R.color.competitions_standings_qualify_2);
        qualifyColor3 = ResourceHelper.getColor(context, R.color.competitions_standings_qualify_3);
        qualifyColor4 = ResourceHelper.getColor(context, R.color.competitions_standings_qualify_4);
        qualifyColorMinus1 = ResourceHelper.getColor(context, R.color.competitions_standings_qualify_m1);
        qualifyColorMinus2 = ResourceHelper.getColor(context, R.color.competitions_standings_qualify_m2);

        adapter = new StandingsAdapter();
        // Because this view is passed as the root, the layout is attached inside this FrameLayout
        // and inflate returns that root, so rootView is this view itself.
        rootView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.fragment_competitions_standings, this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.competitions_standings);
        recyclerView.setAdapter(adapter);

        // entries is still null here, so the view starts with the loader visible and both the list
        // and the "no data" view hidden.
        rebuildRows();
    }

    /**
     * Only builds the client; start must be called afterwards to connect it, and start or stop
     * called before this do nothing.
     */
    public void setCompetitionKey(String competitionKey) {
        subscription = new StandingsClient(context, competitionKey,
                new StandingsListener());
    }

    public void start() {
        if (subscription != null) {
            subscription.connect();
        }
    }

    public void stop() {
        if (subscription != null) {
            subscription.disconnect();
        }
    }

    private void rebuildRows() {
        if (rootView != null) {
            if (entries != null) {
                List<ListItem> items = new ArrayList<>();

                // add group headers and entries
                String group = null;
                for (int index = 0; index < entries.length; ++index) {
                    // get the group name
                    String newGroup = entries[index].group != null ? entries[index].group : "";

                    // add a group header if the group changed
                    if (index == 0 || !newGroup.equals(group)) {
                        // generate title
                        HeaderItem headerItem = new HeaderItem();
                        // A named group gets a title formatted with its name, and an empty group
                        // gets the generic teams title instead.
                        if (newGroup.length() != 0) {
                            headerItem.title = context.getString(
                                    R.string.competitions_standings_header_group, newGroup);
                        } else {
                            headerItem.title = context.getString(
                                    R.string.competitions_standings_header_teams);
                        }
                        items.add(headerItem);

                        // update the group marker
                        group = newGroup;
                    }

                    // add the entry
                    EntryItem entryItem = new EntryItem();
                    entryItem.entry = entries[index];
                    items.add(entryItem);
                }

                // update the rows array and the recycler view
                rows = items.toArray(new ListItem[items.size()]);

                // hide the loader
                rootView.findViewById(R.id.competitions_loader).setVisibility(INVISIBLE);

                // display the recyclerview or "no data" based on if we have entries
                if (entries.length > 0) {
                    rootView.findViewById(R.id.competitions_nodata).setVisibility(INVISIBLE);
                    recyclerView.setVisibility(VISIBLE);
                } else {
                    rootView.findViewById(R.id.competitions_nodata).setVisibility(VISIBLE);
                    recyclerView.setVisibility(INVISIBLE);
                }
            } else {
                // null out the rows
                rows = null;

                // show loader
                rootView.findViewById(R.id.competitions_loader).setVisibility(VISIBLE);
                rootView.findViewById(R.id.competitions_nodata).setVisibility(INVISIBLE);
                recyclerView.setVisibility(INVISIBLE);
            }

            // notify
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives standings from the client and rebuilds only on a real change: the same reference
     * means no change, exactly one null side means a change, different lengths mean a change, and
     * equal lengths are compared element by element with equals.
     */
    private class StandingsListener extends tv.tok.realmadridchina.soldanor.StandingsListener.Stub {
        @Override
        public void onStandings(StandingsEntry[] entries) throws RemoteException {
            boolean changed = false;
            if (StandingsView2.this.entries != entries) {
                if (StandingsView2.this.entries == null || entries == null) {
                    changed = true;
                } else {
                    if (entries.length == StandingsView2.this.entries.length) {
                        for (int i = 0, length = StandingsView2.this.entries.length;
                             i < length; ++i) {
                            if (!StandingsView2.this.entries[i].equals(entries[i])) {
                                changed = true;
                                break;
                            }
                        }
                    } else {
                        changed = true;
                    }
                }
            }

            if (changed) {
                // Stored before rebuilding because rebuildRows reads the entries field, not the
                // parameter.
                StandingsView2.this.entries = entries;
                rebuildRows();
            }
        }
    }

    /**
     * Marker type that lets headers and entries share one rows array.
     */
    private interface ListItem { }

    private static class EntryItem implements ListItem {
        private StandingsEntry entry;
    }

    private static class HeaderItem implements ListItem {
        private String title;
    }

    private abstract class RowHolder extends RecyclerView.ViewHolder {
        private RowHolder(View itemView) {
            super(itemView);
        }
    }

    private class StandingsAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // Entries map to view type 1 and headers to 0; createHolder uses the same numbers to
            // choose the holder class.
            if (rows[position] instanceof EntryItem) {
                return 1;
            } else if (rows[position] instanceof HeaderItem) {
                return 0;
            } else {
                throw new RuntimeException("unsupported list item type");
            }
        }

        public RowHolder createHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new StandingsItemHolder(parent);
            } else if (viewType == 0) {
                return new StandingsHeaderHolder(parent);
            } else {
                throw new RuntimeException("unsupported list item type");
            }
        }

        public void bindHolder(RowHolder holder, int position) {
            // Casts rows[position] according to the holder's class, which holds because
            // getItemViewType picked that holder for this position.
            if (holder instanceof StandingsItemHolder) {
                ((StandingsItemHolder) holder).bind(((EntryItem) rows[position]).entry, position);
            } else if (holder instanceof StandingsHeaderHolder) {
                ((StandingsHeaderHolder) holder).bind(((HeaderItem) rows[position]).title);
            } else {
                throw new RuntimeException("unsupported list item type");
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows while rows is null, so the list shows nothing during loading.
            return rows != null ? rows.length : 0;
        }
    }

    private class StandingsItemHolder extends RowHolder {
        private View container;
        private View qualifyBar;
        private TextView positionView;
        private WebImageView logo;
        private TextView pointsView;
        private TextView teamView;
        private TextView playedView, wonView, drawnView, lostView;
        private TextView goalDifferenceView;

        private StandingsItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(context)
                    .inflate(R.layout.fragment_competitions_standings_item, parent, false));
            container = itemView.findViewById(R.id.standings_item_container);
            qualifyBar = itemView.findViewById(R.id.standings_item_qualify);
            positionView = (TextView) itemView.findViewById(R.id.standings_item_position);
            logo = (WebImageView) itemView.findViewById(R.id.standings_item_logo);
            pointsView = (TextView) itemView.findViewById(R.id.standings_item_points);
            teamView = (TextView) itemView.findViewById(R.id.standings_item_team);
            playedView = (TextView) itemView.findViewById(R.id.standings_item_played);
            wonView = (TextView) itemView.findViewById(R.id.standings_item_won);
            drawnView = (TextView) itemView.findViewById(R.id.standings_item_drawn);
            lostView = (TextView) itemView.findViewById(R.id.standings_item_lost);
            goalDifferenceView = (TextView) itemView.findViewById(R.id.standings_item_goal_difference);
        }

        /**
         * position is the adapter position including headers, so stripes alternate across the
         * whole list; with a header at 0, the first team sits at 1 and gets the odd color.
         */
        private void bind(StandingsEntry entry, int position) {
            // set the row background
            if (AppState.teamId.equals(entry.id)) {
                container.setBackgroundColor(teamRowColor);
            } else {
                container.setBackgroundColor(position % 2 == 0 ? evenRowColor : oddRowColor);
            }

            // setup the qualify bar
            switch (entry.qualifyType) {
                case -2:
                    qualifyBar.setBackgroundColor(qualifyColorMinus2);
                    positionView.setTextColor(qualifyColorMinus2);
                    break;

                case -1:
                    qualifyBar.setBackgroundColor(qualifyColorMinus1);
                    positionView.setTextColor(qualifyColorMinus1);
                    break;

                case 0: default:
                    qualifyBar.setBackgroundColor(qualifyColor0);
                    positionView.setTextColor(qualifyColor0);
                    break;

                case 1:
                    qualifyBar.setBackgroundColor(qualifyColor1);
                    positionView.setTextColor(qualifyColor1);
                    break;

                case 2:
                    qualifyBar.setBackgroundColor(qualifyColor2);
                    positionView.setTextColor(qualifyColor2);
                    break;

                case 3:
                    qualifyBar.setBackgroundColor(qualifyColor3);
                    positionView.setTextColor(qualifyColor3);
                    break;

                case 4:
                    qualifyBar.setBackgroundColor(qualifyColor4);
                    positionView.setTextColor(qualifyColor4);
                    break;
            }

            // display the data
            positionView.setText(String.valueOf(entry.position));
            logo.setImageUrl(entry.logoUrl);
            // A null team name is shown as empty text.
            teamView.setText(entry.team != null ? entry.team : "");
            pointsView.setText(String.valueOf(entry.points));
            playedView.setText(String.valueOf(entry.played));
            wonView.setText(String.valueOf(entry.won));
            drawnView.setText(String.valueOf(entry.drawn));
            lostView.setText(String.valueOf(entry.lost));
            // Goal difference is derived here rather than read from the entry: 30 scored and 12
            // against shows 18.
            goalDifferenceView.setText(String.valueOf(entry.scored - entry.against));
        }
    }

    private class StandingsHeaderHolder extends RowHolder {
        private TextView titleView;

        private StandingsHeaderHolder(ViewGroup parent) {
            super(LayoutInflater.from(context)
                    .inflate(R.layout.fragment_competitions_standings_header, parent, false));
            titleView = (TextView) itemView.findViewById(R.id.standings_header_title);
        }

        private void bind(String title) {
            titleView.setText(title);
        }
    }
}
