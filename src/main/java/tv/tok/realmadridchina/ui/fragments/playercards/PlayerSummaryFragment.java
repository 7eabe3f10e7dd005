/*
 * Shows the squad as a list fed by a PlayerCardsClient. onStart creates the client once with a
 * CardsCallback and connects it, and onStop disconnects it. Each delivery marks the fragment
 * loaded and, only when the array differs from the one held, replaces cards and calls updateViews
 * to swap the loader for the list or the no-data view. SummaryAdapter puts a header row at
 * position 0 and one card row after it for each card. Tapping a card row hands the whole array and
 * that card's index to the SelectionListener.
 */
package tv.tok.realmadridchina.ui.fragments.playercards;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.tok.Analytics;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.PlayerCard;
import tv.tok.realmadridchina.soldanor.PlayerCardsClient;
import tv.tok.realmadridchina.soldanor.PlayerCardsListener;
import tv.tok.realmadridchina.ui.fragments.BaseContentFragment;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;

public class PlayerSummaryFragment extends BaseContentFragment {

    public interface SelectionListener {

        void onPlayerSelected(PlayerCard[] cards, int selectedIndex);
    }

    private Context context;

    // Client delivering player cards updates
    private PlayerCardsClient subscriber;

    // Load indicator - true once at least one cards set has been received
    private boolean loaded;

    // Player cards set
    private PlayerCard[] cards;

    /**
     * Checked on each click, so rows bound before setListener still report to it once it is set.
     */
    private SelectionListener listener;

    // Views
    private View loader;
    private View noDataView;
    private RecyclerView itemsView;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.playercards_summary_title);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playercards_summary, container, false);

        // Get view links
        loader = view.findViewById(R.id.playercards_loader);
        noDataView = view.findViewById(R.id.playercards_nodata);
        itemsView = (RecyclerView) view.findViewById(R.id.playercards_items);

        //--- Prepare items list
        // Set an adapter
        adapter = new SummaryAdapter();
        // updateViews calls notifyDataSetChanged on this field, so it must be assigned before data
        // can refresh the list.
        itemsView.setAdapter(adapter);

        //--- Show the state of the data received so far
        if (loaded) {
            loader.setVisibility(View.GONE);
            if (cards == null || cards.length == 0) {
                noDataView.setVisibility(View.VISIBLE);
                itemsView.setVisibility(View.INVISIBLE);
            } else {
                noDataView.setVisibility(View.INVISIBLE);
                itemsView.setVisibility(View.VISIBLE);
            }
        } else {
            loader.setVisibility(View.VISIBLE);
        }

        Analytics.trackScreen(context, "Squad");

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client and its callback are created once and reused across start/stop cycles.
        if (subscriber == null) {
            subscriber = new PlayerCardsClient(getContext(), new CardsCallback());
        }
        // Connects on every start, paired with the disconnect in onStop.
        subscriber.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (subscriber != null) {
            subscriber.disconnect();
        }
    }

    private SummaryAdapter adapter;

    private class CardsCallback extends PlayerCardsListener.Stub {

        @Override
        public void onPlayerCards(PlayerCard[] data)
                throws RemoteException {
            // Marked loaded on any delivery, even when nothing changed.
            loaded = true;
            boolean changed = false;
            // The same reference is unchanged. One null side or lengths 3 and 4 count as changed.
            // Equal lengths are compared element by element with equals, stopping at the first
            // difference.
            if (cards != data) {
                if (cards == null || data == null || cards.length != data.length) {
                    changed = true;
                } else {
                    for (int i = 0; i < cards.length; i++) {
                        if (!cards[i].equals(data[i])) {
                            changed = true;
                            break;
                        }
                    }
                }
            }
            if (changed) {
                // The new array replaces the old one only when it differs, which avoids redundant
                // list refreshes.
                cards = data;
                updateViews();
            }
        }
    }

    private void updateViews() {
        loader.setVisibility(View.GONE);
        if (cards == null || cards.length == 0) {
            noDataView.setVisibility(View.VISIBLE);
            itemsView.setVisibility(View.INVISIBLE);
        } else {
            noDataView.setVisibility(View.INVISIBLE);
            itemsView.setVisibility(View.VISIBLE);
        }
        // Rebuilds all rows, since the whole array may have been replaced.
        adapter.notifyDataSetChanged();
    }

    private class SummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            if (cards != null) {
                // One extra row for the header; with 3 cards there are 4 rows, and rows 1 to 3
                // show cards 0 to 2.
                return cards.length + 1;
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header at position 0, and every other row is type 1.
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 1) {
                holder = new ItemHolder(parent);
            } else {
                if (viewType == 0) {
                    holder = new HeaderHolder(parent);
                } else {
                    // Only types 0 and 1 come from getItemViewType, so any other value throws.
                    throw new RuntimeException("unsupported item view type: " + viewType);
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows carry no data and are not bound; the -1 turns the row position into a
            // card index.
            if (holder instanceof ItemHolder) {
                ((ItemHolder) holder).bind(position - 1);
            }
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        /**
         * -1 until bind runs, so a click before then is ignored.
         */
        private int position = -1;

        private WebImageView thumb;
        private TextView jerseyView;
        private TextView nameView;
        private TextView roleView;

        private ItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(
                    R.layout.fragment_playercards_summary_item,
                    parent, false));

            thumb = (WebImageView) itemView.findViewById(R.id.playercards_summary_item_thumb);
            jerseyView = (TextView) itemView.findViewById(R.id.playercards_summary_item_jersey);
            nameView = (TextView) itemView.findViewById(R.id.playercards_summary_item_name);
            roleView = (TextView) itemView.findViewById(R.id.playercards_summary_item_role);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && position != -1) {
                        // Passes the whole array and the card index, not the adapter position,
                        // which is one higher because of the header.
                        listener.onPlayerSelected(cards, position);
                    }
                }
            });
        }

        private void bind(int index) {
            position = index;
            PlayerCard card = cards[index];

            if (!TextUtils.isEmpty(card.thumbUrl)) {
                thumb.setImageUrl(card.thumbUrl);
            } else {
                // Passes null instead of skipping the call, so a reused holder has its thumbnail
                // URL replaced even when the card has none.
                thumb.setImageUrl(null);
            }
            jerseyView.setText(card.jersey != null ? card.jersey : "");
            nameView.setText(card.name != null ? card.name : "");
            roleView.setText(card.role != null ? card.role : "");
        }
    }

    /**
     * Inflates the header layout only; it has no bind step.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {

        private HeaderHolder(ViewGroup parent) {
            super(LayoutInflater.from(context).inflate(
                    R.layout.fragment_playercards_summary_header, parent, false));
        }
    }
}
