/*
 * Describes a group photo by its id, server URL and share texts, and serializes it as XML.
 * GroupPhotoParser fills the package-private fields when parsing, and GroupPhotoIq embeds the
 * output of buildXml in its query.
 */
package tv.tok.xmpp.groupphoto;

import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import tv.tok.util.StringUtils;

public class GroupPhotoElement implements ExtensionElement {

    String id;
    String serverUrl;
    /**
     * Created once in the constructor and never replaced, so the parser adds texts into this same
     * instance.
     */
    final ShareTexts shareTexts;

    /**
     * Return the XML representation of this extension element.
     *
     * @return XML representation of this extension element.
     */
    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    GroupPhotoElement() {
        shareTexts = new ShareTexts();
    }

    public String getId() {
        return id;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public ShareTexts getShareTexts() {
        return shareTexts;
    }

    @Override
    public String getNamespace() {
        return "toktv:protocol:groupphoto";
    }

    @Override
    public String getElementName() {
        return "groupphoto";
    }

    public final String buildXml() {
        XmlStringBuilder buf = new XmlStringBuilder(this);

        buf.optAttribute("id", id);
        buf.optAttribute("serverURL", serverUrl);

        buf.rightAngleBracket();

        // The sharetexts wrapper is written even when it has no children. The default text goes in
        // a sharetext without alt, and each non-empty platform text gets its own alt value.
        buf.openElement("sharetexts");
        if (!StringUtils.isEmpty(shareTexts.text)) {
            buf.openElement("sharetext");
            buf.escape(shareTexts.text);
            buf.closeElement("sharetext");
        }

        // Entries come out in HashMap iteration order, not enum order. The alt strings must match
        // the ones GroupPhotoParser.parseShareText maps back to Platform values, or a round trip
        // loses that text.
        for (Map.Entry<ShareTexts.Platform, String> entry : shareTexts.platformTexts.entrySet()) {
            String text = entry.getValue();
            if (!StringUtils.isEmpty(text)) {
                ShareTexts.Platform platform = entry.getKey();
                String alt = null;
                switch (platform) {
                    case FACEBOOK:
                        alt = "facebook";
                        break;
                    case TWITTER:
                        alt = "twitter";
                        break;
                    case INSTAGRAM:
                        alt = "instagram";
                        break;
                    case WECHAT:
                        alt = "wechat";
                        break;
                }
                if (alt != null) {
                    buf.halfOpenElement("sharetext");
                    buf.attribute("alt", alt);
                    buf.rightAngleBracket();
                    buf.escape(text);
                    buf.closeElement("sharetext");
                }
            }
        }
        buf.closeElement("sharetexts");

        buf.closeElement(this);

        return buf.toString();
    }
}
