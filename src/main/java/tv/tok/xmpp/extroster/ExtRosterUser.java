/*
 * Holds one roster contact parsed from an extroster item: name parts, avatar URL, subscription
 * state, a bot flag and capabilities. ExtRosterItemParser fills the package-private fields, and
 * this class exposes them through getters. buildXml writes the same item shape the parser reads:
 * type bot or user, optional name and avatar children, a subscription child and an optional
 * capabilities list.
 */
package tv.tok.xmpp.extroster;

import java.util.List;

import org.jivesoftware.smack.util.XmlStringBuilder;

import tv.tok.util.StringUtils;

public class ExtRosterUser extends ExtRosterItem {

    String firstName;
    String lastName;
    String nickName;
    String avatarUrl;
    /**
     * After parsing this is only BOTH, TO or FROM, since parseUser returns null for every other
     * state.
     */
    FriendStatus friendStatus;
    boolean bot;
    List<ExtRosterCapability> capabilities;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public FriendStatus getFriendStatus() {
        return friendStatus;
    }

    public boolean isBot() {
        return bot;
    }

    public List<ExtRosterCapability> getCapabilities() {
        return capabilities;
    }

    @Override
    public String toString() {
        return "ExtRosterUser{" +
                "jid='" + jid + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", friendStatus=" + friendStatus +
                ", bot=" + bot +
                ", capabilities=" + capabilities +
                '}';
    }

    public final String buildXml() {
        XmlStringBuilder xml = new XmlStringBuilder();

        // The item is opened with its element name, and the type attribute is always written, as
        // either bot or user.
        xml.halfOpenElement(this);

        xml.optAttribute("jid", jid);
        if (bot) {
            xml.attribute("type", "bot");
        } else {
            xml.attribute("type", "user");
        }

        xml.rightAngleBracket();

        // The name child is written when any of the three parts is non-empty, and optAttribute
        // then drops the null parts.
        if (!StringUtils.isEmpty(firstName) || !StringUtils.isEmpty(lastName) || !StringUtils.isEmpty(nickName)) {
            xml.halfOpenElement("name");

            xml.optAttribute("first", firstName);
            xml.optAttribute("last", lastName);
            xml.optAttribute("nick", nickName);

            xml.closeEmptyElement();
        }

        if (!StringUtils.isEmpty(avatarUrl)) {
            xml.halfOpenElement("avatar");

            xml.optAttribute("url", avatarUrl);

            xml.closeEmptyElement();
        }

        // The subscription child is always written, and because every FriendStatus constant has a
        // case, its value attribute is set.
        xml.halfOpenElement("subscription");

        switch (friendStatus) {
            case BOTH:
                xml.optAttribute("value", "both");
                break;
            case FROM:
                xml.optAttribute("value", "from");
                break;
            case TO:
                xml.optAttribute("value", "to");
                break;
            case BLOCKED:
                xml.optAttribute("value", "blocked");
                break;
            case NONE:
                xml.optAttribute("value", "none");
                break;
        }

        xml.closeEmptyElement();

        // Capabilities with no wire name from encode are skipped. For example, a bot with BOTH and
        // [CHAT, TALK] writes an item with type bot, a subscription with value both, then a
        // capabilities element holding capability names chat and talk.
        if (capabilities != null && capabilities.size() > 0) {
            xml.openElement("capabilities");

            for (ExtRosterCapability capability : capabilities) {
                String capabilityValue = ExtRosterCapability.encode(capability);

                if (capabilityValue != null) {
                    xml.halfOpenElement("capability");

                    xml.attribute("name", capabilityValue);

                    xml.closeEmptyElement();
                }
            }

            xml.closeElement("capabilities");
        }

        xml.closeElement(this);

        return xml.toString();
    }

    /**
     * Subscription states matching the subscription values the parser reads: none, both, to, from
     * and blocked.
     */
    public enum FriendStatus {
        NONE,
        BOTH,
        TO,
        FROM,
        BLOCKED
    }

}
