/*
 * Represents an x element in the vcard-temp:x:update namespace carrying one photo value.
 * VCardUpdateProvider fills it through the package-private constructor, while other code builds
 * one with the public constructor. toXML and buildXml write the same markup.
 */
package tv.tok.xmpp.vcardupdate;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

import tv.tok.TokTvConfig;

/**
 * This class represents the xmpp x vcard-temp:x:update element,
 * which holds a photo value.
 * Parsed by {@link VCardUpdateProvider}
 */
public class VCardUpdateExtension implements ExtensionElement {
  public static final String TAG = TokTvConfig.logTagPrefix + ".VCardUpdateExtension";

  /**
   * Null when the parsed photo element had no non-blank text.
   */
  String photo;

  @Override
  public CharSequence toXML() {
    return buildXml();
  }

  VCardUpdateExtension() {
  }

  public VCardUpdateExtension(String photo) {
    this.photo = photo;
  }

  @Override
  public String getElementName() {
    return "x";
  }

  @Override
  public String getNamespace() {
    return "vcard-temp:x:update";
  }

  public final String buildXml() {
    XmlStringBuilder builder = new XmlStringBuilder(this);
    builder.rightAngleBracket();
    builder.openElement("photo");
    // optAppend adds nothing for a null photo, so an empty photo element is still written.
    builder.optAppend(this.photo);
    builder.closeElement("photo");
    builder.closeElement(this);
    return builder.toString();
  }
}
