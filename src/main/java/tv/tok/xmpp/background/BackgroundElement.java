/*
 * Holds the background settings of a group photo and writes them back out as one empty XML
 * element. BackgroundProvider fills the package-private fields straight from incoming attributes,
 * and the getters only read them.
 */
package tv.tok.xmpp.background;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class BackgroundElement implements ExtensionElement {

    String backgroundUrl;
    boolean preview;
    boolean previewSound;
    String previewSoundUrl;
    boolean previewVibrate;

    /**
     * Return the XML representation of this extension element.
     *
     * @return XML representation of this extension element.
     */
    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    BackgroundElement() {
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public boolean isPreview() {
        return preview;
    }

    public boolean isPreviewSound() {
        return previewSound;
    }

    public String getPreviewSoundUrl() {
        return previewSoundUrl;
    }

    public boolean isPreviewVibrate() {
        return previewVibrate;
    }

    @Override
    public String getNamespace() {
        return "toktv:protocol:groupphoto#background";
    }

    @Override
    public String getElementName() {
        return "groupphoto";
    }

    /**
     * URL attributes are left out when null, but the three flags are always written as "true" or
     * "false". This way parsing the output with BackgroundProvider restores every flag, even
     * though the parser's defaults differ when a flag is absent.
     */
    public String buildXml() {
        XmlStringBuilder buf = new XmlStringBuilder(this);

        buf.optAttribute("backgroundUrl", backgroundUrl);
        buf.attribute("preview", preview ? "true" : "false");
        buf.attribute("previewSound", previewSound ? "true" : "false");
        buf.optAttribute("previewSoundUrl", previewSoundUrl);
        buf.attribute("previewVibrate", previewVibrate ? "true" : "false");

        buf.closeEmptyElement();

        return buf.toString();
    }
}
