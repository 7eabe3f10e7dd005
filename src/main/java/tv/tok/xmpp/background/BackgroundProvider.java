/*
 * Turns a background extension element into a BackgroundElement by reading its attributes.
 * register must run before Smack can route elements with this name and namespace here.
 */
package tv.tok.xmpp.background;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class BackgroundProvider extends ExtensionElementProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseBackground(parser, initialDepth);
    }

    public static void register() {
        ProviderManager.addExtensionProvider("groupphoto", "toktv:protocol:groupphoto#background", new BackgroundProvider());
    }

    private BackgroundProvider() {
    }

    /**
     * Reads only the attributes of the start tag the parser is on and does not advance the parser.
     * Each value is trimmed first, and blank URLs become null.
     */
    public BackgroundElement parseBackground(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        BackgroundElement elem = new BackgroundElement();

        elem.backgroundUrl = StringUtils.emptyToNull(StringUtils.trimOrEmpty(parser.getAttributeValue("", "backgroundUrl")));
        // The flags have different defaults. preview and previewSound are true unless the value is
        // exactly "false", so a missing value or "FALSE" gives true. previewVibrate is true only
        // for exactly "true".
        elem.preview = !"false".equals(StringUtils.trimOrEmpty(parser.getAttributeValue("", "preview")));
        elem.previewSound = !"false".equals(StringUtils.trimOrEmpty(parser.getAttributeValue("", "previewSound")));
        elem.previewSoundUrl = StringUtils.emptyToNull(StringUtils.trimOrEmpty(parser.getAttributeValue("", "previewSoundUrl")));
        elem.previewVibrate = "true".equals(StringUtils.trimOrEmpty(parser.getAttributeValue("", "previewVibrate")));

        return elem;
    }
}
