package tv.tok.xmpp.groupphoto;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.model.VersionInfo;
import tv.tok.util.StringUtils;

/**
 * An IQ Stanza which is used for requesting a group photo for a conversation.
 */
public class GroupPhotoRequestIq extends IQ {
    private String channel;
    private VersionInfo matchInfo;

    /**
     * Create a Group Photo Request IQ Stanza.
     *
     * @param channel The channel to get the group photo for.
     */
    public GroupPhotoRequestIq(final String channel, final VersionInfo matchInfo) {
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
        xml.optAttribute("lang", TokTvConfig.serverUrl);
        xml.rightAngleBracket();
        // Two team elements with seq 0 and 1 are always written inside score.
        xml.openElement("score");
        //team
        xml.halfOpenElement("team");
        xml.attribute("seq", "0");
        if (matchInfo != null) {
            // Team 0 takes name, logoURL, goals and scorers from minSdk, signature, buildNumber
            // and locale. Team 1 takes them from author, changelog, versionCode and checksum.
            xml.attribute("name", StringUtils.nullToEmpty(matchInfo.minSdk));
            xml.attribute("logoURL", StringUtils.nullToEmpty(matchInfo.signature));
            // A linescore child is added only when mandatory is set. Each branch must leave the
            // team element closed, either by closeElement or by closeEmptyElement.
            if (matchInfo.mandatory) {
                xml.rightAngleBracket();
                //team.linescore
                xml.halfOpenElement("linescore");
                xml.attribute("goals", String.valueOf(matchInfo.buildNumber));
                xml.attribute("scorers", StringUtils.nullToEmpty(matchInfo.locale));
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
            xml.attribute("name", StringUtils.nullToEmpty(matchInfo.author));
            xml.attribute("logoURL", StringUtils.nullToEmpty(matchInfo.changelog));
            if (matchInfo.mandatory) {
                xml.rightAngleBracket();
                //team.linescore
                xml.halfOpenElement("linescore");
                xml.attribute("goals", String.valueOf(matchInfo.versionCode));
                xml.attribute("scorers", StringUtils.nullToEmpty(matchInfo.checksum));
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
            xml.optElement("competition", matchInfo.url);
            xml.optElement("matchday", matchInfo.codename);
            xml.optElement("stadium", matchInfo.channel);
            // This writes releaseDate into the caller's matchInfo, so updateDate stays filled
            // after the request is built.
            if (matchInfo.updateDate == null && matchInfo.releaseDate != null) {
                matchInfo.updateDate = matchInfo.releaseDate;
            }
            if (matchInfo.updateDate != null) {
                long updateDateMillis = matchInfo.updateDate.getTime();
                String gameDate =
                    DateFormat.format("d MMM", updateDateMillis).toString();
                // Follows the device's 24-hour setting, otherwise a 12-hour clock with an AM/PM
                // marker.
                String gameTime = DateFormat.is24HourFormat(TokTvConfig.appContext)
                        ? DateFormat.format("k:mm", updateDateMillis).toString() : DateFormat.format("h:mm a", updateDateMillis)
                            .toString();
                xml.element("gamedate", gameDate);
                xml.element("gametime", gameTime);
            }
        }
        xml.closeElement("groupphoto");
        return xml;
    }
}
