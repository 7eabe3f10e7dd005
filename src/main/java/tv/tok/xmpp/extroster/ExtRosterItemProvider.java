/*
 * Lets Smack parse a standalone extroster item extension by delegating to ExtRosterItemParser.
 * register installs the provider under item in the extroster namespace. The constructor is
 * private, so instances come only from register.
 */
package tv.tok.xmpp.extroster;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtRosterItemProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseItem(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addExtensionProvider("item", "toktv:protocol:extroster",
                new ExtRosterItemProvider());
    }

    private ExtRosterItemProvider() {
    }

    /**
     * Can return null when the item is skipped or the user is rejected; in both cases the parser
     * still ends past the item's end tag.
     */
    public ExtRosterItem parseItem(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return ExtRosterItemParser.parseItem(parser);
    }
}
