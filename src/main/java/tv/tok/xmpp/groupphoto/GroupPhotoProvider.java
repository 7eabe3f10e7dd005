/*
 * Parses a groupphoto extension element in the plain groupphoto namespace by delegating to
 * GroupPhotoParser, the same code the IQ provider uses. BackgroundProvider registers the same
 * element name under the #background namespace, so the namespace decides which provider runs.
 */
package tv.tok.xmpp.groupphoto;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupPhotoProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseGroupPhoto(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addExtensionProvider("groupphoto", "toktv:protocol:groupphoto", new GroupPhotoProvider());
    }

    private GroupPhotoProvider() {
    }

    public GroupPhotoElement parseGroupPhoto(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return GroupPhotoParser.parseElement(parser);
    }
}
