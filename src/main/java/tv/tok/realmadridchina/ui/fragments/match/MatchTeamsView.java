/*
 * Subscribes to live data for one match key and shows both line-ups: a manager row at the top of
 * each team column, then one row per player. start() builds a MatchClient with a TeamsListener
 * once and connects it. stop() disconnects but keeps the client for reuse. A changed match goes to
 * updateHeader, which fills or hides the two manager rows. A changed player list goes to
 * rebuildHomePlayers or rebuildAwayPlayers, which re-create that column's player rows below the
 * manager row. Both paths end in updateVisibility, which chooses the loader, no-data or content
 * panel.
 */
package tv.tok.realmadridchina.ui.fragments.match;

import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchListener;
import tv.tok.realmadridchina.soldanor.MatchPlayer;

public class MatchTeamsView extends FrameLayout {

	private Context context;

	private MatchClient subscription;
	private String matchKey;

	/**
	 * All three stay null until their first delivery; updateVisibility treats null as still
	 * loading.
	 */
	private Match match = null;
	private MatchPlayer[] homePlayers = null;
	private MatchPlayer[] awayPlayers = null;

	/**
	 * Base vertical gap in whole pixels: manager rows get twice it, the row at index 10 three
	 * times it, and every other player row once.
	 */
	private int playerSpacing;

	private View loaderView;
	private View noDataView;
	private View containerView;

	private LinearLayout homePlayersLayout;
	private LinearLayout awayPlayersLayout;

	/**
	 * Created once at init, and each stays at child index 0 of its column for the life of the
	 * view.
	 */
	private PlayerRow homeManagerRow;
	private PlayerRow awayManagerRow;

	public MatchTeamsView(Context context) {
		super(context);
		initView(context);
	}

	public MatchTeamsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public MatchTeamsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;

		Resources resources = context.getResources();
		// getDimension yields pixels as a float, rounded here for use as a margin; e.g. 7.6
		// becomes 8.
		playerSpacing = Math.round(resources.getDimension(R.dimen.match_players_vertical_spacing));

		LayoutInflater inflater = LayoutInflater.from(context);
		View root = inflater.inflate(R.layout.fragment_match_teams, MatchTeamsView.this, false);

		loaderView = root.findViewById(R.id.match_teams_loader);
		noDataView = root.findViewById(R.id.match_teams_nodata);
		containerView = root.findViewById(R.id.match_teams_container);

		homePlayersLayout = (LinearLayout) root.findViewById(R.id.home_team_players);
		awayPlayersLayout = (LinearLayout) root.findViewById(R.id.away_team_players);

		// Added before any player rows, so they take index 0, which the rebuild methods rely on to
		// keep them.
		homeManagerRow = createManagerRow(homePlayersLayout, true);
		awayManagerRow = createManagerRow(awayPlayersLayout, false);
		homeManagerRow.jerseyText.setText(R.string.manager);
		awayManagerRow.jerseyText.setText(R.string.manager);
		// Hidden until a match supplies a manager last name.
		homeManagerRow.rowView.setVisibility(View.GONE);
		awayManagerRow.rowView.setVisibility(View.GONE);

		addView(root);

		// With match null both manager rows stay hidden and updateVisibility shows the loader.
		updateHeader();
	}

	public void setMatchKey(String matchKey) {
		this.matchKey = matchKey;
	}


	public void start() {
		if (!TextUtils.isEmpty(matchKey) && subscription == null) {
			// A client is created only while none exists and the key is non-empty.
			subscription = new MatchClient(context, matchKey, new TeamsListener());
		}
		if (subscription != null) {
			subscription.connect();
		}
	}

	public void stop() {
		if (subscription != null) {
			// The reference stays set, so the next start() reconnects this same client.
			subscription.disconnect();
		}
	}

	/**
	 * A null match or an empty last name clears the text and hides that side's manager row;
	 * otherwise the name is shown.
	 */
	private void updateHeader() {
		// Update team managers
		if (match == null || TextUtils.isEmpty(match.homeManagerLastName)) {
			homeManagerRow.nameText.setText("");
			homeManagerRow.rowView.setVisibility(View.GONE);
		} else {
			homeManagerRow.nameText.setText(match.homeManagerLastName);
			homeManagerRow.rowView.setVisibility(View.VISIBLE);
		}

		if (match == null || TextUtils.isEmpty(match.awayManagerLastName)) {
			awayManagerRow.nameText.setText("");
			awayManagerRow.rowView.setVisibility(View.GONE);
		} else {
			awayManagerRow.nameText.setText(match.awayManagerLastName);
			awayManagerRow.rowView.setVisibility(View.VISIBLE);
		}

		updateVisibility();
	}

	private void rebuildHomePlayers() {
		// Removes everything after the manager row; a column of 12 children loses 11 player rows
		// and keeps index 0.
		while (homePlayersLayout.getChildCount() > 1) {
			homePlayersLayout.removeViewAt(1);
		}
		if (homePlayers != null) {
			for (int i = 0, e = homePlayers.length; i < e; i++) {
				// createPlayerRow adds the row to the layout itself, so the loop only fills in its
				// text.
				PlayerRow row = createPlayerRow(homePlayersLayout, true, i);
				row.jerseyText.setText(orEmpty(homePlayers[i].jersey));
				row.nameText.setText(orEmpty(homePlayers[i].lastName));
			}
		}
		// Calling updateVisibility here lets a lineup arriving after the match take the view out
		// of the loading state.
		updateVisibility();
	}

	private void rebuildAwayPlayers() {
		while (awayPlayersLayout.getChildCount() > 1) {
			awayPlayersLayout.removeViewAt(1);
		}

		if (awayPlayers != null) {
			for (int i = 0, e = awayPlayers.length; i < e; i++) {
				PlayerRow row = createPlayerRow(awayPlayersLayout, false, i);
				row.jerseyText.setText(orEmpty(awayPlayers[i].jersey));
				row.nameText.setText(orEmpty(awayPlayers[i].lastName));
			}
		}
		updateVisibility();
	}

	private void updateVisibility() {
		// Loader until the match and both line-ups are known when stats are expected; content only
		// when both teams have at least one player, so one empty side shows no-data.
		if (match == null || (match.showStats && (homePlayers == null || awayPlayers == null))) {
			loaderView.setVisibility(View.VISIBLE);
		}
		else {
			if (!match.showStats) {
				loaderView.setVisibility(View.INVISIBLE);
				noDataView.setVisibility(View.VISIBLE);
				containerView.setVisibility(View.INVISIBLE);
			} else {
				loaderView.setVisibility(View.INVISIBLE);
				// Both arrays are non-null here, since the first branch caught either being null
				// while showStats is true.
				if (homePlayers.length != 0 && awayPlayers.length != 0) {
					noDataView.setVisibility(View.INVISIBLE);
					containerView.setVisibility(View.VISIBLE);
				} else {
					noDataView.setVisibility(View.VISIBLE);
					containerView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Builds a manager row from the home or away layout and adds it to parent with a bottom margin
	 * of 2 × playerSpacing.
	 */
	private PlayerRow createManagerRow(LinearLayout parent, boolean isHomeTeam) {
		PlayerRow row = new PlayerRow();

		LayoutInflater inflater = LayoutInflater.from(context);
		row.rowView = inflater.inflate(
				(isHomeTeam) ? R.layout.fragment_match_teams_item_home_manager : R.layout.fragment_match_teams_item_away_manager,
				parent, false);
		row.jerseyText = (TextView) row.rowView.findViewById(R.id.team_player_jersey);
		row.nameText = (TextView) row.rowView.findViewById(R.id.team_player_name);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 2 * playerSpacing;
		parent.addView(row.rowView, params);

		return row;
	}

	private PlayerRow createPlayerRow(LinearLayout parent, boolean isHomeTeam, int position) {
		PlayerRow row = new PlayerRow();

		LayoutInflater inflater = LayoutInflater.from(context);
		row.rowView = inflater.inflate((isHomeTeam) ? R.layout.fragment_match_teams_item_home : R.layout.fragment_match_teams_item_away, parent, false);
		row.jerseyText = (TextView) row.rowView.findViewById(R.id.team_player_jersey);
		row.nameText = (TextView) row.rowView.findViewById(R.id.team_player_name);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Index 10, the eleventh row, gets a wider gap: with spacing 8 px it has 24 px below it
		// and the others have 8 px.
		params.bottomMargin = (position == 10) ? 3 * playerSpacing : playerSpacing;
		parent.addView(row.rowView, params);

		return row;
	}

	private class TeamsListener extends MatchListener.MatchListenerAdapter {

		@Override
		public void onMatch(Match value) {
			// Only a changed match, or the first one, triggers updateHeader.
			boolean update = MatchTeamsView.this.match == null || !MatchTeamsView.this.match.equals(value);
			if (update) {
				MatchTeamsView.this.match = value;
				updateHeader();
			}
		}

		@Override
		public void onHomePlayers(MatchPlayer[] value) {
			// Redraw on the first delivery, a length change or any element failing equals;
			// identical pushes leave the rows alone.
			boolean update = homePlayers == null || value.length != homePlayers.length;
			if (!update) {
				for (int i = 0, e = homePlayers.length; i < e; i++) {
					if (!homePlayers[i].equals(value[i])) {
						update = true;
						break;
					}
				}
			}
			if (update) {
				// The array is stored before the rebuild because rebuildHomePlayers and
				// updateVisibility read the field.
				homePlayers = value;
				rebuildHomePlayers();
			}
		}

		@Override
		public void onAwayPlayers(MatchPlayer[] value) {
			// Same change test as onHomePlayers, applied to the away line-up.
			boolean update = awayPlayers == null || value.length != awayPlayers.length;
			if (!update) {
				for (int i = 0, e = awayPlayers.length; i < e; i++) {
					if (!awayPlayers[i].equals(value[i])) {
						update = true;
						break;
					}
				}
			}
			if (update) {
				awayPlayers = value;
				rebuildAwayPlayers();
			}
		}

		@Override
		public void onEvents(MatchEvent[] value) throws RemoteException {

		}

		@Override
		public void onComments(MatchComment[] value) {

		}
	}

	/**
	 * Holds the inflated row and its two text views so callers can set text without looking the
	 * views up again.
	 */
	private class PlayerRow {
		private View rowView;
		private TextView jerseyText;
		private TextView nameText;
	}
}
