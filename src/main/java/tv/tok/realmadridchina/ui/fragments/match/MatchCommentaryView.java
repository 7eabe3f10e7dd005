/*
 * Subscribes to live data for one match key and shows its commentary in a RecyclerView, switching
 * among a loader, a no-data panel and the list. Callers set the key, then call start(), which
 * builds a MatchClient with a CommentaryListener once and connects it; stop() disconnects and
 * drops that client. The listener stores the match or the comments array only when it differs from
 * what is held, then calls updateView. updateView refreshes the adapter and picks the visible
 * panel. The adapter reads the shared comments array directly and colours rows alternately.
 */
package tv.tok.realmadridchina.ui.fragments.match;

import android.content.Context;
import android.os.RemoteException;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchListener;
import tv.tok.realmadridchina.soldanor.MatchPlayer;
import tv.tok.realmadridchina.util.ResourceHelper;

public class MatchCommentaryView extends FrameLayout {

	/**
	 * Kept so item holders can inflate rows and start() can build the client after construction.
	 */
	private Context context;

	private CommentaryAdapter adapter;

	private MatchClient subscription;
	private String matchKey;
	private Match match;
	/**
	 * Null means no comments have arrived yet, which is not the same as an empty array (received,
	 * but none); updateView shows the loader only in the null case.
	 */
	private MatchComment[] comments = null;

	private View loaderView;
	private View noDataView;
	private View containerView;

	/**
	 * Resolved once at init and picked by row parity in bindItem.
	 */
	private int evenRowColor;
	private int oddRowColor;

	public MatchCommentaryView(Context context) {
		super(context);
		initViews(context);
	}

	public MatchCommentaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MatchCommentaryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		this.context = context;

		evenRowColor = ResourceHelper.getColor(context, R.color.table_even_row_color_bg);
		oddRowColor = ResourceHelper.getColor(context, R.color.table_odd_row_color_bg);

		adapter = new CommentaryAdapter();

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with attachToRoot false and added by addView below; passing this view as parent
		// lets the XML root's layout params be resolved.
		View root = inflater.inflate(R.layout.fragment_match_commentary, MatchCommentaryView.this, false);

		loaderView = root.findViewById(R.id.match_commentary_loader);
		noDataView = root.findViewById(R.id.match_commentary_nodata);
		containerView = root.findViewById(R.id.match_commentary_container);

		RecyclerView recycler = (RecyclerView) root.findViewById(R.id.match_commentary_recycler);

		addView(root);

		recycler.setAdapter(adapter);

		// At this point match is null, so the loader is what shows first.
		updateView();
	}

	public void setMatchKey(String matchKey) {
		this.matchKey = matchKey;
	}

	public void start() {
		// A client is built only while none exists and the key is non-empty, so a key set after
		// start() takes effect only after stop() clears the subscription.
		if (!TextUtils.isEmpty(matchKey) && subscription == null) {
			subscription = new MatchClient(context, matchKey, new CommentaryListener());
		}
		if (subscription != null) {
			subscription.connect();
		}
	}

	public void stop() {
		if (subscription != null) {
			subscription.disconnect();
			// Clearing the reference makes the next start() build a fresh MatchClient and
			// listener.
			subscription = null;
		}
	}

	private void updateView() {
		adapter.notifyDataSetChanged();

		// Loader while the match is unknown, or while stats are expected but no comments have
		// arrived; for example showStats true with comments null keeps the loader up.
		if (match == null || (match.showStats && comments == null)) {
			loaderView.setVisibility(View.VISIBLE);
		}
		else {
			if (!match.showStats) {
				loaderView.setVisibility(View.INVISIBLE);
				noDataView.setVisibility(View.VISIBLE);
				containerView.setVisibility(View.INVISIBLE);
			}
			else
			{
				loaderView.setVisibility(View.INVISIBLE);
				// comments cannot be null here: showStats is true and the first branch already
				// took the null case.
				if (comments.length == 0) {
					noDataView.setVisibility(View.VISIBLE);
					containerView.setVisibility(View.INVISIBLE);
				} else {
					noDataView.setVisibility(View.INVISIBLE);
					containerView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Keeps null fields from the feed out of setText.
	 */
	private String orEmpty(String value) {
		return value == null ? "" : value;
	}

	private class CommentaryHolder extends RecyclerView.ViewHolder {
		private TextView timeView;
		private TextView textView;

		private CommentaryHolder(ViewGroup parent) {
			super(LayoutInflater.from(context).inflate(R.layout.fragment_match_commentary_item, parent, false));
			timeView = (TextView) itemView.findViewById(R.id.team_commentary_item_time);
			textView = (TextView) itemView.findViewById(R.id.team_commentary_item_text);
		}
	}

	private class CommentaryAdapter extends RecyclerView.Adapter<CommentaryHolder> {

		@Override
		public void onBindViewHolder(CommentaryHolder holder, int position) {
			bindItem(holder, position);
		}

		@Override
		public CommentaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

		@Override
		public int getItemCount() {
			// Zero rows until the first comments delivery.
			return comments != null ? comments.length : 0;
		}

		public CommentaryHolder createItemViewHolder(ViewGroup parent, int viewType) {
			return new CommentaryHolder(parent);
		}

		public void bindItem(CommentaryHolder holder, int position) {
			// Position 0 takes the even colour, 1 the odd, 2 the even again, and so on.
			int rowColor = ((position % 2) == 0) ? evenRowColor : oddRowColor;

			holder.timeView.setText(orEmpty(comments[position].time));
			holder.timeView.setBackgroundColor(rowColor);

			holder.textView.setText(orEmpty(comments[position].description));
			holder.textView.setBackgroundColor(rowColor);
		}
	}

	private class CommentaryListener extends MatchListener.MatchListenerAdapter {

		@Override
		public void onMatch(Match value) throws RemoteException {
			// Match.equals decides whether anything changed, so repeated identical pushes cause no
			// redraw.
			boolean update = MatchCommentaryView.this.match == null || !MatchCommentaryView.this.match.equals(value);
			if (update) {
				MatchCommentaryView.this.match = value;

				updateView();
			}
		}

		@Override
		public void onHomePlayers(MatchPlayer[] value) throws RemoteException {
		}

		@Override
		public void onAwayPlayers(MatchPlayer[] value) throws RemoteException {
		}

		@Override
		public void onEvents(MatchEvent[] value) throws RemoteException {
		}

		@Override
		public void onComments(MatchComment[] value) throws RemoteException {
			// Redraw on the first delivery or a length change; otherwise compare element by
			// element, e.g. two arrays of 3 that differ only at index 1 still trigger an update.
			boolean update = comments == null || value.length != comments.length;
			if (!update) {
				for (int i = 0, e = comments.length; i < e; i++) {
					if (!comments[i].equals(value[i])) {
						update = true;
						break;
					}
				}
			}

			if (update) {
				// The delivered array itself is kept and read by the adapter on every bind.
				comments = value;

				updateView();
			}
		}
	}
}
