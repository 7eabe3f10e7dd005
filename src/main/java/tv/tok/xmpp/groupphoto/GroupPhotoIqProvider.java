/*
 * Parses a group photo query IQ by handing the first groupphoto child to GroupPhotoParser and
 * skipping everything else until the query closes.
 */
package tv.tok.xmpp.groupphoto;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupPhotoIqProvider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseIq(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addIQProvider("query", "toktv:protocol:groupphoto", new GroupPhotoIqProvider());
    }

    private GroupPhotoIqProvider() {
    }

    public GroupPhotoIq parseIq(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        GroupPhotoIq iq = new GroupPhotoIq();

        // depth counts open skipped elements, and the query's own end tag takes it to -1 and ends
        // the loop. For query, x, /x, groupphoto, /query: x raises depth to 1 and its end tag
        // returns it to 0. groupphoto is then parsed through its end tag, and /query ends the
        // loop. A second groupphoto is skipped like any other element.
        int depth = 0;
        while (depth >= 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (depth == 0 && namespace.equals("toktv:protocol:groupphoto") && name.equals("groupphoto")
                        && iq.element == null) {
                    iq.element = GroupPhotoParser.parseElement(parser);
                } else {
                    depth++;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        return iq;
    }
}
