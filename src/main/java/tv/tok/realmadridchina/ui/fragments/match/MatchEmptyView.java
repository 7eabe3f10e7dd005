/*
 * Shows a placeholder card for a match without stats: team logos and names, kickoff date,
 * competition, match day, stadium and an opening time one hour before kickoff. The constructor
 * inflates the layout and renders the blank state, since no match exists yet. start and stop
 * connect and disconnect a MatchClient subscription, and its listener stores each changed Match
 * and re-renders the card. The owner must call start before updates can arrive. Without a match
 * key no subscription is made, and start and stop then do nothing.
 */
package tv.tok.realmadridchina.ui.fragments.match;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.soldanor.MatchClient;
import tv.tok.realmadridchina.soldanor.MatchComment;
import tv.tok.realmadridchina.soldanor.MatchEvent;
import tv.tok.realmadridchina.soldanor.MatchListener;
import tv.tok.realmadridchina.soldanor.MatchPlayer;
import tv.tok.realmadridchina.ui.sharedviews.WebImageView;

@SuppressLint("ViewConstructor")
public class MatchEmptyView extends FrameLayout {

    private Context context;
    /**
     * Null when the constructor got a null or empty match key, which turns start and stop into
     * no-ops.
     */
    private MatchClient subscription;
    /**
     * Both formats take their patterns from string resources and their locale from
     * AppState.language, so the text follows the app language setting.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat openingTimeFormat;

    /**
     * Last match received from the subscription; updateViews treats null as the blank state.
     */
    private Match match;

    public MatchEmptyView(@NonNull Context context, String matchKey) {
        super(context);
        this.context = context;

        dateFormat = new SimpleDateFormat(context.getString(R.string.match_date_time_format), new Locale(AppState.language));
        openingTimeFormat = new SimpleDateFormat(context.getString(R.string.match_empty_opening_time_format), new Locale(AppState.language));

        if (!TextUtils.isEmpty(matchKey))
            subscription = new MatchClient(this.context, matchKey, new MatchEmptyListener());

        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        layoutInflater.inflate(R.layout.fragment_match_empty, this, true);

        // Runs while match is still null, so the card starts blank with the teams block invisible.
        updateViews();
    }

    public void start() {
        if (subscription != null)
            subscription.connect();
    }

    public void stop() {
        if (subscription != null)
            subscription.disconnect();
    }

    /**
     * Looks up every child by id and fills it from the current match. It runs after inflation and
     * again whenever the listener stores a different match, so both branches must set every field
     * or stale text from an earlier match would remain.
     */
    private void updateViews() {
        View teamsView = findViewById(R.id.match_empty_teams);
        WebImageView homeLogoView = (WebImageView) findViewById(R.id.match_empty_home_logo);
        WebImageView awayLogoView = (WebImageView) findViewById(R.id.match_empty_away_logo);
        TextView homeNameView = (TextView) findViewById(R.id.match_empty_home_name);
        TextView awayNameView = (TextView) findViewById(R.id.match_empty_away_name);
        TextView dateView = (TextView) findViewById(R.id.match_empty_date);
        TextView competitionView = (TextView) findViewById(R.id.match_empty_competition);
        TextView dayView = (TextView) findViewById(R.id.match_empty_day);
        TextView stadiumView = (TextView) findViewById(R.id.match_empty_stadium);
        TextView openingTimeView = (TextView) findViewById(R.id.match_empty_opening_time);

        // INVISIBLE rather than GONE keeps the teams block's space reserved in the layout while no
        // match is known.
        if (match == null) {
            teamsView.setVisibility(INVISIBLE);
            homeLogoView.setImageUrl(null);
            awayLogoView.setImageUrl(null);
            homeNameView.setText("");
            awayNameView.setText("");
            dateView.setText("");
            competitionView.setText("");
            dayView.setText("");
            stadiumView.setText("");
            openingTimeView.setText("");
        } else {
            teamsView.setVisibility(VISIBLE);
            // Empty URLs are passed as null, the same value the blank state uses.
            homeLogoView.setImageUrl(TextUtils.isEmpty(match.homeLogoURL) ? null : match.homeLogoURL);
            awayLogoView.setImageUrl(TextUtils.isEmpty(match.awayLogoURL) ? null : match.awayLogoURL);
            homeNameView.setText(nullToEmpty(match.homeName));
            awayNameView.setText(nullToEmpty(match.awayName));

            if (match.datetime != null) {
                dateView.setText(dateFormat.format(match.datetime));
                // Opening time is kickoff minus 3600 * 1000 ms, one hour: a match at 20:00 yields
                // 19:00, formatted with openingTimeFormat and inserted into the
                // match_empty_opening_time string.
                openingTimeView.setText(context.getString(R.string.match_empty_opening_time, openingTimeFormat.format(new Date(match.datetime.getTime() - 3600 * 1000))));
            } else {
                dateView.setText("");
                openingTimeView.setText("");
            }

            // Optional rows collapse with GONE when empty, so a missing competition, match day or
            // stadium leaves no gap; any older text stays in the hidden view.
            String competition = nullToEmpty(match.competition);
            if (competition.length() > 0) {
                competitionView.setText(competition);
                competitionView.setVisibility(VISIBLE);
            } else {
                competitionView.setVisibility(GONE);
            }
            String matchDay = nullToEmpty(match.matchDay);
            if (matchDay.length() > 0) {
                dayView.setText(matchDay);
                dayView.setVisibility(VISIBLE);
            } else {
                dayView.setVisibility(GONE);
            }

            String stadium = nullToEmpty(match.stadium);
            if (stadium.length() > 0) {
                stadiumView.setText(stadium);
                stadiumView.setVisibility(VISIBLE);
            } else
                stadiumView.setVisibility(GONE);
        }
    }

    /**
     * Lets optional fields be checked by length without separate null tests.
     */
    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    // region Subscription
    private class MatchEmptyListener extends MatchListener.Stub {

        /**
         * Only whole-match updates affect this card; the player, comment and event callbacks are
         * left empty.
         */
        @Override
        public void onHomePlayers(MatchPlayer[] homePlayers) throws RemoteException {
        }

        @Override
        public void onAwayPlayers(MatchPlayer[] awayPlayers) throws RemoteException {
        }

        @Override
        public void onComments(MatchComment[] matchComments) throws RemoteException {
        }

        @Override
        public void onEvents(MatchEvent[] matchEvents) throws RemoteException {
        }

        @Override
        public void onMatch(Match match) throws RemoteException {
            // The first push always renders because nothing is stored yet; after that, a match
            // equal to the stored one is skipped, so repeated identical pushes leave the views
            // untouched.
            boolean matchModified = MatchEmptyView.this.match == null || !MatchEmptyView.this.match.equals(match);
            if (matchModified) {
                MatchEmptyView.this.match = match;
                updateViews();
            }
        }
    }
    // endregion

}
