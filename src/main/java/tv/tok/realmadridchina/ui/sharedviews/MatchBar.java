/*
 * Shows one match as a compact bar: team names and logos, then either the score with status and
 * scorers, or the date and stadium, depending on the match's showStats flag. Construction inflates
 * the layout, caches its child views and leaves a loader visible. setMatch fills the fields and
 * hides the loader, and can be called again for another match. The orientation is read once at
 * construction; the scorer views are looked up only in landscape, so in portrait they stay null
 * and are skipped.
 */
package tv.tok.realmadridchina.ui.sharedviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tv.tok.realmadridchina.AppState;
import tv.tok.realmadridchina.R;
import tv.tok.realmadridchina.soldanor.Match;

/**
 * Displays a match in a compact way
 */

public class MatchBar extends FrameLayout {

    /**
     * Built from a string resource pattern and AppState.language as it was at construction, so
     * dates follow that language rather than the device locale.
     */
    private SimpleDateFormat dateFormat;

    private View loader;
    private WebImageView homeLogo;
    private WebImageView awayLogo;
    private android.widget.TextView homeScore;
    private android.widget.TextView awayScore;
    private android.widget.TextView dateText;
    private android.widget.TextView competitionText;
    private android.widget.TextView dayText;
    private android.widget.TextView stadiumText;
    private android.widget.TextView statusText;
    private android.widget.TextView homeTeamName;
    private android.widget.TextView awayTeamName;
    private android.widget.TextView homeScorers;
    private android.widget.TextView awayScorers;

    public MatchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public MatchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MatchBar(Context context) {
        super(context);
        initViews(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(Context context) {
        dateFormat = new SimpleDateFormat(context.getString(R.string.match_date_time_format), new Locale(AppState.language));

        boolean thumbnailMode = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Inflated with no parent, so the root's layout_ attributes are dropped and addView gives
        // it this frame layout's default params.
        View view = inflate(context, R.layout.view_matchbar, null);

        loader = view.findViewById(R.id.matchbar_loader);
        homeLogo = (WebImageView) view.findViewById(R.id.matchbar_home_logo);
        awayLogo = (WebImageView) view.findViewById(R.id.matchbar_away_logo);
        homeScore = (android.widget.TextView) view.findViewById(R.id.matchbar_home_score);
        awayScore = (android.widget.TextView) view.findViewById(R.id.matchbar_away_score);
        dateText = (android.widget.TextView) view.findViewById(R.id.matchbar_date);
        competitionText = (android.widget.TextView) view.findViewById(R.id.matchbar_competition);
        dayText = (android.widget.TextView) view.findViewById(R.id.matchbar_day);
        stadiumText = (android.widget.TextView) view.findViewById(R.id.matchbar_stadium);
        statusText = (android.widget.TextView) view.findViewById(R.id.matchbar_status);

        addView(view);

        // Looked up through this view after addView; setMatch checks these for null, so a layout
        // without them still works.
        homeTeamName = (android.widget.TextView) findViewById(R.id.matchbar_home_team_name);
        awayTeamName = (android.widget.TextView) findViewById(R.id.matchbar_away_team_name);

        if (thumbnailMode) {
            homeScorers = (android.widget.TextView) findViewById(R.id.matchbar_home_team_scorers);
            awayScorers = (android.widget.TextView) findViewById(R.id.matchbar_away_team_scorers);
        }

        loader.setVisibility(VISIBLE);
    }

    /**
     * match must be non-null. Competition and match day show whenever they are non-empty. Stadium
     * and status get their text here, but whether they show is settled below by showStats.
     */
    public void setMatch(Match match) {

        if (homeTeamName != null)
            homeTeamName.setText(nonNull(match.homeName));
        homeLogo.setContentDescription(nonNull(match.homeName));
        homeLogo.setImageUrl(match.homeLogoURL);

        if (awayTeamName != null)
            awayTeamName.setText(nonNull(match.awayName));
        awayLogo.setContentDescription(nonNull(match.awayName));
        awayLogo.setImageUrl(match.awayLogoURL);

        homeScore.setText(String.valueOf(match.homeScore));
        awayScore.setText(String.valueOf(match.awayScore));

        if (homeScorers != null) {
            homeScorers.setText(nonNull(match.homeScorers));
        }
        if (awayScorers != null) {
            awayScorers.setText(nonNull(match.awayScorers));
        }

        // A null date clears the text, so a date from an earlier match does not linger.
        if (match.datetime != null)
            dateText.setText(dateFormat.format(match.datetime));
        else
            dateText.setText("");

        String competition = nonNull(match.competition);
        if (competition.length() > 0) {
            competitionText.setText(competition);
            competitionText.setVisibility(VISIBLE);
        }
        else {
            competitionText.setVisibility(GONE);
        }

        String matchDay = nonNull(match.matchDay);
        if (matchDay.length() > 0) {
            dayText.setText(matchDay);
            dayText.setVisibility(VISIBLE);
        }
        else {
            dayText.setVisibility(GONE);
        }

        String stadium = nonNull(match.stadium);
        if (stadium.length() > 0) {
            stadiumText.setText(stadium);
        }
        else {
            stadiumText.setVisibility(GONE);
        }

        String status = nonNull(match.localizedStatus);
        if (status.length() > 0) {
            statusText.setText(status);
        }
        else {
            statusText.setVisibility(GONE);
        }

        // Example: a match with showStats true and status "FT" shows both scores and the status
        // and hides the date and stadium. With showStats false the scores and status go, and the
        // date, plus a non-empty stadium, come back.
        if (match.showStats) {
            homeScore.setVisibility(VISIBLE);
            awayScore.setVisibility(VISIBLE);
            dateText.setVisibility(GONE);
            stadiumText.setVisibility(GONE);
            if (status.length() > 0) {
                statusText.setVisibility(VISIBLE);
            }
            if (homeScorers != null)
                homeScorers.setVisibility(VISIBLE);
            if (awayScorers != null)
                awayScorers.setVisibility(VISIBLE);
        }
        else {
            homeScore.setVisibility(GONE);
            awayScore.setVisibility(GONE);
            dateText.setVisibility(VISIBLE);
            if (stadium.length() > 0) {
                stadiumText.setVisibility(VISIBLE);
            }
            statusText.setVisibility(GONE);
            // INVISIBLE rather than GONE keeps the scorer lines' space in the layout.
            if (homeScorers != null)
                homeScorers.setVisibility(INVISIBLE);
            if (awayScorers != null)
                awayScorers.setVisibility(INVISIBLE);
        }

        loader.setVisibility(GONE);
    }

    /**
     * Turns missing strings into empty ones, so setText and the length checks never see null.
     */
    private String nonNull(String mayBeNull) {
        return mayBeNull != null ? mayBeNull : "";
    }
}
