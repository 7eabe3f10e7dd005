package tv.tok;

import tv.tok.model.MatchInfo;

/**
 * Set by the host app with TokTv.setMatchInfoProvider: supplies the current match for group photos
 * and call invites, or null when there is none.
 */
public interface MatchInfoProvider {

    MatchInfo getMatchInfo();
}
