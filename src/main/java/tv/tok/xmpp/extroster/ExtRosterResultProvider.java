/*
 * Parses an extroster query IQ into an ExtRosterResultIq once register has added the provider to
 * Smack's ProviderManager. It walks the query's direct children and hands each extroster item to
 * ExtRosterItemParser. The usable items are kept in document order.
 */
package tv.tok.xmpp.extroster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtRosterResultProvider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseResult(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addIQProvider("query", "toktv:protocol:extroster",
                new ExtRosterResultProvider());
    }

    private ExtRosterResultProvider() {
    }

    public ExtRosterResultIq parseResult(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {

        List<ExtRosterItem> items = new ArrayList<ExtRosterItem>();

        // depth counts open elements below query, and the query END_TAG takes it to -1 and ends
        // the loop.
        int depth = 0;
        while (depth >= 0) {
            int eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();

                if (depth == 0 && namespace.equals("toktv:protocol:extroster") && name.equals("item")) {
                    // parseItem consumes the item through its end tag, so depth is not raised for
                    // it.
                    ExtRosterItem item = ExtRosterItemParser.parseItem(parser);
                    // Skipped or rejected items come back null. A repeated jid is dropped because
                    // ExtRosterItem.equals compares class and jid, so the first occurrence wins;
                    // for example, items a, b, a yield [a, b].
                    if (item != null && !items.contains(item)) {
                        items.add(item);
                    }
                } else {
                    // Foreign elements and nested elements are counted through and ignored.
                    depth++;
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        ExtRosterResultIq result = new ExtRosterResultIq();
        result.items = items;

        return result;
    }

}
