package tv.tok.xmpp.groupphoto;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.model.MatchInfo;
import tv.tok.util.StringUtils;

/**
 * An IQ Stanza which is used for requesting a group photo for a conversation.
 */
public class GroupPhotoRequestIq extends IQ {
    private String channel;
    private MatchInfo matchInfo;

    /**
     * Create a Group Photo Request IQ Stanza.
     *
     * @param channel The channel to get the group photo for.
     */
    public GroupPhotoRequestIq(final String channel, final MatchInfo matchInfo) {
        // matchInfo may be null, and then both teams are sent with empty name and logoURL.
        super("query", "toktv:protocol:groupphoto");
        setType(Type.set);
        this.channel = channel;
        this.matchInfo = matchInfo;
    }

    @Override
    public String getTo() {
        // Always directed to jeeves, use the host of jeeves for XMPP.
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag so groupphoto is its child.
        xml.rightAngleBracket();
        xml.halfOpenElement("groupphoto");
        xml.optAttribute("channel", channel);
        // Device local time at minute precision with no time zone. Locale.US keeps the digits
        // ASCII in any locale.
        xml.optAttribute("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        xml.optAttribute("lang", TokTvConfig.language);
        xml.rightAngleBracket();
        // Two team elements with seq 0 and 1 are always written inside score.
        xml.openElement("score");
        //team
        xml.halfOpenElement("team");
        xml.attribute("seq", "0");
        if (matchInfo != null) {
            xml.attribute("name", StringUtils.nullToEmpty(matchInfo.homeName));
            xml.attribute("logoURL", StringUtils.nullToEmpty(matchInfo.homeLogoUrl));
            // A linescore child is added only when showStats is set. Each branch must leave the
            // team element closed, either by closeElement or by closeEmptyElement.
            if (matchInfo.showStats) {
                xml.rightAngleBracket();
                //team.linescore
                xml.halfOpenElement("linescore");
                xml.attribute("goals", String.valueOf(matchInfo.homeScore));
                xml.attribute("scorers", StringUtils.nullToEmpty(matchInfo.homeScorers));
                xml.closeEmptyElement();
                //team
                xml.closeElement("team");
            } else {
                xml.closeEmptyElement();
            }
        } else {
            xml.attribute("name", "");
            xml.attribute("logoURL", "");
            xml.closeEmptyElement();
        }
        //team
        xml.halfOpenElement("team");
        xml.attribute("seq", "1");
        if (matchInfo != null) {
            xml.attribute("name", StringUtils.nullToEmpty(matchInfo.awayName));
            xml.attribute("logoURL", StringUtils.nullToEmpty(matchInfo.awayLogoUrl));
            if (matchInfo.showStats) {
                xml.rightAngleBracket();
                //team.linescore
                xml.halfOpenElement("linescore");
                xml.attribute("goals", String.valueOf(matchInfo.awayScore));
                xml.attribute("scorers", StringUtils.nullToEmpty(matchInfo.awayScorers));
                xml.closeEmptyElement();
                //team
                xml.closeElement("team");
            } else {
                xml.closeEmptyElement();
            }
        } else {
            xml.attribute("name", "");
            xml.attribute("logoURL", "");
            xml.closeEmptyElement();
        }
        xml.closeElement("score");
        if (matchInfo != null) {
            // optElement leaves out an element whose value is null.
            xml.optElement("competition", matchInfo.competition);
            xml.optElement("matchday", matchInfo.matchDay);
            xml.optElement("stadium", matchInfo.stadium);
            // This writes dateTime into the caller's matchInfo, so gameDate stays filled
            // after the request is built.
            if (matchInfo.gameDate == null && matchInfo.dateTime != null) {
                matchInfo.gameDate = matchInfo.dateTime;
            }
            if (matchInfo.gameDate != null) {
                long gameDateMillis = matchInfo.gameDate.getTime();
                String gameDate =
                    DateFormat.format("d MMM", gameDateMillis).toString();
                // Follows the device's 24-hour setting, otherwise a 12-hour clock with an AM/PM
                // marker.
                String gameTime = DateFormat.is24HourFormat(TokTvConfig.appContext)
                        ? DateFormat.format("k:mm", gameDateMillis).toString() : DateFormat.format("h:mm a", gameDateMillis)
                            .toString();
                xml.element("gamedate", gameDate);
                xml.element("gametime", gameTime);
            }
        }
        xml.closeElement("groupphoto");
        return xml;
    }
}
