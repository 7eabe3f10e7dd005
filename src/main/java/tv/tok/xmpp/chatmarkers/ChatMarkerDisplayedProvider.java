/*
 * Parses incoming displayed chat markers into ChatMarkerDisplayed objects. register adds the
 * provider to Smack's ProviderManager under displayed in the chat-markers namespace. The
 * constructor is private, so instances come only from register.
 */
package tv.tok.xmpp.chatmarkers;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class ChatMarkerDisplayedProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseDisplayed(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addExtensionProvider("displayed", "urn:xmpp:chat-markers:0", new ChatMarkerDisplayedProvider());
    }

    private ChatMarkerDisplayedProvider() {
    }

    public ChatMarkerDisplayed parseDisplayed(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // The id attribute is trimmed and passed through emptyToNull, so the marker holds either
        // that cleaned value or null, which toXML then leaves out.
        String id = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "id")));

        ChatMarkerDisplayed result = new ChatMarkerDisplayed(id);

        // skip the rest of the element
        int depth = 0;
        // The parser starts on the displayed start tag, and depth counts nested children, so the
        // loop stops only after consuming the matching end tag. For an empty displayed element,
        // the first next() returns its END_TAG and depth drops to -1 at once.
        while (depth >= 0) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        return result;
    }
}
