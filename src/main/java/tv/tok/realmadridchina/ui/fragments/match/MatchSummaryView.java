/*
 * Subscribes to live data for one match key and lists the match events as rows in six groups:
 * goals, cards and substitutions, each for the home and away side. start() builds a MatchClient
 * with a SummaryListener once and connects it. stop() disconnects but keeps the client, so a later
 * start() reconnects that same client. The listener stores the match or the events array when it
 * differs from what is held and calls updateView. updateView empties all six groups, inflates rows
 * again from the whole events array, and sets which of the loader, no-data and content panels
 * shows.
 */
package tv.tok.realmadridchina.ui.fragments.match;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchListener;
import tv.tok.realmadridchina.soldanor.MatchPlayer;

public class MatchSummaryView extends FrameLayout {

	private Context context;

	private MatchClient subscription;

	private String matchKey;
	private Match match;
	/**
	 * Null until the first events delivery; updateView keeps the loader visible while it is null
	 * and stats are expected.
	 */
	private MatchEvent[] events = null;

	private View loaderView;
	private View noDataView;
	private View containerView;
	/**
	 * The six row containers, emptied and filled again from scratch on each updateView.
	 */
	private ViewGroup homeScorers;
	private ViewGroup awayScorers;
	private ViewGroup homeCards;
	private ViewGroup awayCards;
	private ViewGroup homeSubstitutions;
	private ViewGroup awaySubstitutions;

	public MatchSummaryView(Context context) {
		super(context);
		initView(context);
	}

	public MatchSummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MatchSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.fragment_match_summary, MatchSummaryView.this, false);

		loaderView = root.findViewById(R.id.match_summary_loader);
		noDataView = root.findViewById(R.id.match_summary_nodata);
		containerView = root.findViewById(R.id.match_summary_container);

		homeScorers = (ViewGroup) root.findViewById(R.id.match_summary_home_scorers);
		awayScorers = (ViewGroup) root.findViewById(R.id.match_summary_away_scorers);
		homeCards = (ViewGroup) root.findViewById(R.id.match_summary_home_cards);
		awayCards = (ViewGroup) root.findViewById(R.id.match_summary_away_cards);
		homeSubstitutions = (ViewGroup) root.findViewById(R.id.match_summary_home_substitutions);
		awaySubstitutions = (ViewGroup) root.findViewById(R.id.match_summary_away_substitutions);

		addView(root);

		// match is still null here, so only the loader is shown.
		updateView();
	}

	public void setMatchKey(String matchKey) {
		this.matchKey = matchKey;
	}

	public void start() {
		// A client is created only while none exists and the key is non-empty.
		if (!TextUtils.isEmpty(matchKey) && subscription == null) {
			subscription = new MatchClient(context, matchKey, new SummaryListener());
		}
		if (subscription != null) {
			subscription.connect();
		}
	}

	public void stop() {
		if (subscription != null) {
			// The subscription reference stays set, so the next start() reuses this client and a
			// key changed by setMatchKey afterwards is never used.
			subscription.disconnect();
		}
	}

	/**
	 * Rebuilds every row from the current events on each call rather than applying changes one by
	 * one.
	 */
	public void updateView() {
		// Clearing first stops repeated calls from piling up duplicate rows.
		homeScorers.removeAllViews();
		awayScorers.removeAllViews();
		homeCards.removeAllViews();
		awayCards.removeAllViews();
		homeSubstitutions.removeAllViews();
		awaySubstitutions.removeAllViews();

		// Loader while the match is unknown, or while stats are expected but no events have
		// arrived.
		if (match == null || (match.showStats && events == null)) {
			loaderView.setVisibility(View.VISIBLE);
		} else {
			if (!match.showStats) {
				loaderView.setVisibility(View.INVISIBLE);
				noDataView.setVisibility(View.VISIBLE);
				containerView.setVisibility(View.INVISIBLE);
			} else {
				loaderView.setVisibility(View.INVISIBLE);
				// events cannot be null here, since the first branch handled that case with
				// showStats true.
				if (events.length > 0) {
					// One inflater is fetched and shared by every row added in this pass.
					LayoutInflater inflater = LayoutInflater.from(context);
					for (MatchEvent event : events) {
						// The else-if chain puts each event in at most one group, testing goal
						// kinds first, then cards, then substitutions; other event kinds add
						// nothing.
						if (event.isGoal() || event.isOwnGoal() || event.isPenalty()) {
							String time = event.time;
							String player = event.player1;

							// Events without a time or scorer are skipped, as are events that are
							// neither home nor away side.
							if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(player)) {
								if (event.isHomeSide()) {
									addHomeGoal(inflater, time, player, event.isOwnGoal(), event.isPenalty());
								} else if (event.isAwaySide()) {
									addAwayGoal(inflater, time, player, event.isOwnGoal(), event.isPenalty());
								}
							}
						} else if (event.isYellowCard() || event.isRedCard()) {
							String time = event.time;
							String player = event.player1;

							if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(player)) {
								if (event.isHomeSide()) {
									addHomeCard(inflater, time, player, event.isYellowCard(), event.isRedCard());
								} else if (event.isAwaySide()) {
									addAwayCard(inflater, time, player, event.isYellowCard(), event.isRedCard());
								}
							}
						} else if (event.isSubstitution()) {
							String time = event.time;
							String playerOut = event.player1;
							String playerIn = event.player2;

							// A substitution needs both the outgoing and the incoming player, or
							// it is dropped.
							if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(playerOut) && !TextUtils.isEmpty(playerIn)) {
								if (event.isHomeSide()) {
									addHomeSubstitution(inflater, time, playerOut, playerIn);
								} else if (event.isAwaySide()) {
									addAwaySubstitution(inflater, time, playerOut, playerIn);
								}
							}
						}
					}
					// The content panel shows whenever the array is non-empty, even if every event
					// was skipped above and the groups stayed empty.
					noDataView.setVisibility(View.INVISIBLE);
					containerView.setVisibility(View.VISIBLE);
				} else {
					noDataView.setVisibility(View.VISIBLE);
					containerView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Goal rows hide the icon and put the kind in the name text; an own goal by "X" reads "X (" +
	 * own-goal string + ")", and when both flags are set both suffixes are appended, own goal
	 * first.
	 */
	private void addHomeGoal(LayoutInflater inflater, String time, String player, boolean ownGoal, boolean penaltyGoal) {
		View row = inflater.inflate(R.layout.fragment_match_summary_item_home, homeScorers, false);
		row.findViewById(R.id.match_summary_home_icon).setVisibility(View.GONE);

		((TextView) row.findViewById(R.id.match_summary_home_time)).setText(time);

		// setText takes the builder directly as a CharSequence.
		StringBuilder names = new StringBuilder();
		names.append(player);
		if (ownGoal) {
			names.append(" (");
			names.append(context.getString(R.string.match_summary_goals_own));
			names.append(")");
		}
		if (penaltyGoal) {
			names.append(" (");
			names.append(context.getString(R.string.match_summary_goals_penalty));
			names.append(")");
		}

		((TextView) row.findViewById(R.id.match_summary_home_player)).setText(names);

		homeScorers.addView(row);
	}

	/**
	 * Same as addHomeGoal but inflates the away row layout and adds to awayScorers.
	 */
	private void addAwayGoal(LayoutInflater inflater, String time, String player, boolean ownGoal, boolean penaltyGoal) {
		View row = inflater.inflate(R.layout.fragment_match_summary_item_away, awayScorers, false);
		row.findViewById(R.id.match_summary_away_icon).setVisibility(View.GONE);

		((TextView) row.findViewById(R.id.match_summary_away_time)).setText(time);

		StringBuilder names = new StringBuilder();
		names.append(player);
		if (ownGoal) {
			names.append(" (");
			names.append(context.getString(R.string.match_summary_goals_own));
			names.append(")");
		}
		if (penaltyGoal) {
			names.append(" (");
			names.append(context.getString(R.string.match_summary_goals_penalty));
			names.append(")");
		}

		((TextView) row.findViewById(R.id.match_summary_away_player)).setText(names);

		awayScorers.addView(row);
	}

	/**
	 * If both flags are set the yellow icon wins; with neither set the icon keeps whatever the
	 * layout gives it.
	 */
	private void addHomeCard(LayoutInflater inflater, String time, String player, boolean yellow, boolean red) {
		View row = inflater.inflate(R.layout.fragment_match_summary_item_home, homeCards, false);

		if (yellow) {
			((ImageView) row.findViewById(R.id.match_summary_home_icon)).setImageResource(R.drawable.ic_card_yellow);
		}
		else if (red) {
			((ImageView) row.findViewById(R.id.match_summary_home_icon)).setImageResource(R.drawable.ic_card_red);
		}

		((TextView) row.findViewById(R.id.match_summary_home_time)).setText(time);
		((TextView) row.findViewById(R.id.match_summary_home_player)).setText(player);

		homeCards.addView(row);
	}

	/**
	 * Same as addHomeCard but uses the away row layout and ids and adds to awayCards.
	 */
	private void addAwayCard(LayoutInflater inflater, String time, String player, boolean yellow, boolean red) {
		View row = inflater.inflate(R.layout.fragment_match_summary_item_away, awayCards, false);

		if (yellow) {
			((ImageView) row.findViewById(R.id.match_summary_away_icon)).setImageResource(R.drawable.ic_card_yellow);
		}
		else if (red) {
			((ImageView) row.findViewById(R.id.match_summary_away_icon)).setImageResource(R.drawable.ic_card_red);
		}

		((TextView) row.findViewById(R.id.match_summary_away_time)).setText(time);
		((TextView) row.findViewById(R.id.match_summary_away_player)).setText(player);

		awayCards.addView(row);
	}

	/**
	 * Each substitution takes two rows: the outgoing one carries the time, and the incoming one
	 * has no time set, so it keeps the layout's default text.
	 */
	private void addHomeSubstitution(LayoutInflater inflater, String time, String playerOut, String playerIn) {
		View rowOut = inflater.inflate(R.layout.fragment_match_summary_item_home, homeSubstitutions, false);
		View rowIn = inflater.inflate(R.layout.fragment_match_summary_item_home, homeSubstitutions, false);

		((ImageView) rowOut.findViewById(R.id.match_summary_home_icon)).setImageResource(R.drawable.ic_player_out);
		((ImageView) rowIn.findViewById(R.id.match_summary_home_icon)).setImageResource(R.drawable.ic_player_in);

		((TextView) rowOut.findViewById(R.id.match_summary_home_time)).setText(time);
		((TextView) rowOut.findViewById(R.id.match_summary_home_player)).setText(playerOut);
		((TextView) rowIn.findViewById(R.id.match_summary_home_player)).setText(playerIn);

		// The out row is added before the in row, so each pair reads outgoing then incoming.
		homeSubstitutions.addView(rowOut);
		homeSubstitutions.addView(rowIn);
	}

	/**
	 * Same as addHomeSubstitution but uses the away row layout and ids and adds to
	 * awaySubstitutions.
	 */
	private void addAwaySubstitution(LayoutInflater inflater, String time, String playerOut, String playerIn) {
		View rowOut = inflater.inflate(R.layout.fragment_match_summary_item_away, awaySubstitutions, false);
		View rowIn = inflater.inflate(R.layout.fragment_match_summary_item_away, awaySubstitutions, false);

		((ImageView) rowOut.findViewById(R.id.match_summary_away_icon)).setImageResource(R.drawable.ic_player_out);
		((ImageView) rowIn.findViewById(R.id.match_summary_away_icon)).setImageResource(R.drawable.ic_player_in);

		((TextView) rowOut.findViewById(R.id.match_summary_away_time)).setText(time);
		((TextView) rowOut.findViewById(R.id.match_summary_away_player)).setText(playerOut);
		((TextView) rowIn.findViewById(R.id.match_summary_away_player)).setText(playerIn);

		awaySubstitutions.addView(rowOut);
		awaySubstitutions.addView(rowIn);
	}

	private class SummaryListener extends MatchListener.MatchListenerAdapter {

		@Override
		public void onMatch(Match value) {
			// A redraw happens only when Match.equals reports a change, or on the first delivery.
			boolean update = MatchSummaryView.this.match == null || !MatchSummaryView.this.match.equals(value);
			if (update) {
				MatchSummaryView.this.match = value;

				updateView();
			}
		}

		@Override
		public void onHomePlayers(MatchPlayer[] value) {
		}

		@Override
		public void onAwayPlayers(MatchPlayer[] value) {
		}

		@Override
		public void onComments(MatchComment[] value) throws RemoteException {
		}

		@Override
		public void onEvents(MatchEvent[] value) throws RemoteException {
			// Update on the first delivery or a length change; otherwise a single element that
			// fails equals is enough to redraw.
			boolean update = events == null || value.length != events.length;
			if (!update) {
				for (int i = 0, e = events.length; i < e; i++) {
					if (!events[i].equals(value[i])) {
						update = true;
						break;
					}
				}
			}

			if (update) {
				// The delivered array itself is kept; updateView walks it on every redraw.
				events = value;

				updateView();
			}
		}
	}
}
