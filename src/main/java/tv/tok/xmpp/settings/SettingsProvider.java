/*
 * Parses the notification settings query into a SettingsResult holding one entry per entry
 * element. register adds this parser to ProviderManager; the private constructor means that is the
 * only way an instance is made. parseSettings walks the query, hands each direct-child entry
 * element to parseEntry, and parseEntry consumes that element up to and including its end tag.
 */
package tv.tok.xmpp.settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class SettingsProvider extends IQProvider {
    @Override
    public Element parse(XmlPullParser parser, int i) throws XmlPullParserException, IOException, SmackException {
        return parseSettings(parser, i);
    }

    public static void register() {
        ProviderManager.addIQProvider("query", "toktv:protocol:notifications#settings", new SettingsProvider());
    }

    private SettingsProvider() {}

    public SettingsResult parseSettings(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        // depth is counted from the query element itself; the passed depth is not used
        int depth = 0;
        List<SettingsResult.Entry> entries = new ArrayList<SettingsResult.Entry>();
        for (boolean done = false; !done; ) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                // An entry at depth 0 is not counted in the depth, because parseEntry consumes its
                // end tag as well. For example, with an empty entry followed by an element x
                // inside the query, the entry leaves the depth at 0, x takes it to 1 and back to
                // 0, and the query's end tag makes it -1.
                if (depth == 0 && namespace.equals("toktv:protocol:notifications#settings") && name.equals("entry")) {
                    entries.add(parseEntry(parser));
                } else {
                    ++depth;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (--depth < 0) {
                    done = true;
                }
            }
        }
        SettingsResult result = new SettingsResult();
        // Entries keep their document order; an empty query gives an empty array.
        result.entries = entries.toArray(new SettingsResult.Entry[entries.size()]);
        return result;
    }

    /**
     * Must be called while the parser sits on the entry's start tag, since the attributes are read
     * before the parser moves on.
     */
    public SettingsResult.Entry parseEntry(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        SettingsResult.Entry entry = new SettingsResult.Entry();
        entry.id = StringUtils.normalize(StringUtils.sanitize(parser.getAttributeValue("", "id")));
        entry.description = StringUtils.normalize(StringUtils.sanitize(parser.getAttributeValue("", "description")));
        // An entry is active only when the value matches "true" in any letter case.
        entry.active = "true".equalsIgnoreCase(
                StringUtils.normalize(StringUtils.sanitize(parser.getAttributeValue("", "active"))));
        // skip to the end of the entry element
        int depth = 0;
        // Nested elements inside an entry are skipped; the loop stops after the entry's own end
        // tag.
        for (boolean done = false; !done; ) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                ++depth;
            } else if (eventType == XmlPullParser.END_TAG) {
                if (--depth < 0) {
                    done = true;
                }
            }
        }
        return entry;
    }
}
