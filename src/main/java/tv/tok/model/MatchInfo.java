package tv.tok.model;

import java.util.Date;

/**
 * Plain data holder with public fields. Reference fields start null, numbers start at zero and
 * showStats starts false.
 */
public class MatchInfo {
    public String matchKey = null;
    public String competition = null;
    public String matchDay = null;
    public String stadium = null;
    public String homeManagerLastName = null;
    public Date dateTime = null;
    public Date gameDate = null;
    public String awayName = null;
    public String awayLogoUrl = null;
    public String homeName = null;
    public String homeLogoUrl = null;
    public boolean showStats = false;
    public int awayScore = 0;
    public int homeScore = 0;
    public String awayScorers = null;
    public String homeScorers = null;
}
