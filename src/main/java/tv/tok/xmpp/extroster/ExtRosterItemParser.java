/*
 * Turns one extroster item element into an ExtRosterUser, shared by ExtRosterItemProvider and
 * ExtRosterResultProvider. Each method is entered with the parser on a start tag and returns only
 * after consuming that element's matching end tag, so callers can go on reading siblings without
 * tracking depth. parseItem dispatches on the type attribute, parseUser walks the item's direct
 * children, and parseCapabilities walks a nested capabilities element. Items with an unknown type,
 * an empty jid or an inactive subscription yield null.
 */
package tv.tok.xmpp.extroster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

class ExtRosterItemParser {

    /**
     * User and bot items both go through parseUser and differ only in the bot flag. The jid is
     * stored after parsing because parseUser never reads it.
     */
    static ExtRosterItem parseItem(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        ExtRosterItem result = null;

        String jid = parser.getAttributeValue("", "jid");
        String type = parser.getAttributeValue("", "type");

        if (!StringUtils.isEmpty(jid) && "user".equals(type)) {
            ExtRosterUser user = parseUser(parser);
            if (user != null) {
                user.bot = false;
                result = user;
            }
        } else if (!StringUtils.isEmpty(jid) && "bot".equals(type)) {
            ExtRosterUser user = parseUser(parser);
            if (user != null) {
                user.bot = true;
                result = user;
            }
        } else {
            // unknown item: skip the rest of the element
            int depth = 0;
            // The skip loop still runs so that the parser ends past this item's end tag, as on the
            // parseUser paths. For an empty element, the first next() is its END_TAG.
            while (depth >= 0) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    depth++;
                } else if (eventType == XmlPullParser.END_TAG) {
                    depth--;
                }
            }
        }

        // Null here covers both skipped items and users that parseUser rejected.
        if (result != null) {
            result.jid = jid;
        }

        return result;
    }

    private static ExtRosterUser parseUser(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        ExtRosterUser result = new ExtRosterUser();
        // Because of this default, a user element without a subscription child is kept.
        result.friendStatus = ExtRosterUser.FriendStatus.BOTH;

        // depth 0 means a direct child of the item. Only direct children in the extroster
        // namespace are read, while deeper or foreign elements are counted through and ignored.
        int depth = 0;
        while (depth >= 0) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                // name, avatar and subscription each raise depth, so their own END_TAG brings it
                // back to 0.
                if (depth == 0 && namespace.equals("toktv:protocol:extroster") && name.equals("name")) {
                    // Each of first, last and nick is trimmed and passed through emptyToNull
                    // independently, so any of them may be null.
                    result.firstName = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "first")));
                    result.lastName = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "last")));
                    result.nickName = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "nick")));
                    depth++;
                } else if (depth == 0 && namespace.equals("toktv:protocol:extroster") && name.equals("avatar")) {
                    result.avatarUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "url")));
                    depth++;
                } else if (depth == 0 && namespace.equals("toktv:protocol:extroster") && name.equals("subscription")) {
                    String valueString = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "value")));

                    if (valueString != null) {
                        // A known value replaces the BOTH default, while an unrecognised value
                        // sets null, and the user is then rejected when the loop ends. For
                        // example, none gives NONE and the user is dropped, while from gives FROM
                        // and the user is kept. A subscription element without a usable value
                        // keeps BOTH.
                        switch (valueString) {
                            case "none":
                                result.friendStatus = ExtRosterUser.FriendStatus.NONE;
                                break;
                            case "both":
                                result.friendStatus = ExtRosterUser.FriendStatus.BOTH;
                                break;
                            case "to":
                                result.friendStatus = ExtRosterUser.FriendStatus.TO;
                                break;
                            case "from":
                                result.friendStatus = ExtRosterUser.FriendStatus.FROM;
                                break;
                            case "blocked":
                                result.friendStatus = ExtRosterUser.FriendStatus.BLOCKED;
                                break;
                            default:
                                result.friendStatus = null;
                                break;
                        }
                    }

                    depth++;
                } else if (depth == 0 && namespace.equals("toktv:protocol:extroster") && name.equals("capabilities")) {
                    // depth is not raised here because parseCapabilities consumes the capabilities
                    // end tag itself, so depth is still 0 on return. A later capabilities element
                    // replaces the earlier list.
                    result.capabilities = parseCapabilities(parser);
                } else {
                    depth++;
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                // The item's own END_TAG takes depth to -1 and ends the loop, after which only
                // BOTH, FROM or TO users are returned.
                depth--;
            }
        }

        // only users with an active subscription are kept
        return (result.friendStatus == ExtRosterUser.FriendStatus.BOTH || result.friendStatus == ExtRosterUser.FriendStatus.FROM || result.friendStatus == ExtRosterUser.FriendStatus.TO) ? result : null;
    }

    /**
     * Collects capabilities in first-seen order without repeats, and names that decode cannot map
     * are dropped. For example, chat, talk, chat, foo gives [CHAT, TALK].
     */
    private static List<ExtRosterCapability> parseCapabilities(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        List<ExtRosterCapability> result = new ArrayList<ExtRosterCapability>();

        int depth = 0;
        while (depth >= 0) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                if (depth == 0 && namespace.equals("toktv:protocol:extroster") && name.equals("capability")) {
                    // nullToEmpty keeps trim from failing on a missing name attribute, and the
                    // resulting empty string decodes to null and is skipped.
                    String capabilityString = StringUtils.nullToEmpty(parser.getAttributeValue("", "name")).trim();
                    ExtRosterCapability rosterCapability = ExtRosterCapability.decode(capabilityString);
                    if (rosterCapability != null && !result.contains(rosterCapability)) {
                        result.add(rosterCapability);
                    }
                }

                // Every start tag, capability included, raises depth and its END_TAG lowers it, so
                // only the capabilities END_TAG takes depth to -1.
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        return result;
    }
}
