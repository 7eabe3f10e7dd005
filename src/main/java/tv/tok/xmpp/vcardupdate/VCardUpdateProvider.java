/*
 * Parses an x element in the vcard-temp:x:update namespace into a VCardUpdateExtension holding the
 * photo value. parseVCardUpdate walks the children of x and gives each direct photo child to
 * parsePhoto, which gathers its text and returns at that child's end tag. register() installs the
 * single instance with ProviderManager.
 */
package tv.tok.xmpp.vcardupdate;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

/**
 * XMPP Provider for parsing x vcard-temp:x:update tags
 * and the photo they contain.
 */
public class VCardUpdateProvider extends ExtensionElementProvider {

  @Override
  public Element parse(XmlPullParser parser, int initialDepth)
          throws XmlPullParserException, IOException, SmackException {
    return parseVCardUpdate(parser, initialDepth);
  }

  public static void register() {
    ProviderManager.addExtensionProvider("x", "vcard-temp:x:update", new VCardUpdateProvider());
  }

  private VCardUpdateProvider() {
  }

  public VCardUpdateExtension parseVCardUpdate(XmlPullParser parser, int initialDepth)
          throws XmlPullParserException, IOException, SmackException {
    String photo = null;
    int event = 0;
    // depth tracks nesting below x; x's own end tag takes it to -1 and ends the loop.
    int depth = 0;
    // read until the end tag of the enclosing element
    while (depth >= 0) {
      event = parser.next();
      // 2 and 3 are XmlPullParser START_TAG and END_TAG.
      if (event == 2) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        if (depth == 0 && namespace.equals("vcard-temp:x:update") && name
                .equals("photo")) {
          // parsePhoto consumes through the photo end tag, so depth is left unchanged; if several
          // photo children appear, the last one's value is kept.
          photo = parsePhoto(parser);
        } else {
          // Other elements, and photo elements nested deeper, are skipped by counting them into
          // depth.
          ++depth;
        }
      } else if (event == 3) {
        --depth;
      }
    }
    VCardUpdateExtension extension = new VCardUpdateExtension();
    extension.photo = photo;
    return extension;
  }

  private static String parsePhoto(XmlPullParser parser)
          throws XmlPullParserException, IOException, SmackException {
    StringBuilder builder = new StringBuilder();
    int event = 0;
    int depth = 0;
    // collect the direct text content of the photo element
    while (depth >= 0) {
      event = parser.next();
      // 4 is XmlPullParser TEXT; only text directly inside photo is used, and text inside nested
      // elements is skipped.
      if ((depth == 0) && (event == 4)) {
        String text = StringUtils.emptyToNull(StringUtils.trim(parser.getText()));
        if (text != null) {
          // Each text piece is trimmed and the pieces are joined with no separator, so blank
          // pieces contribute nothing.
          builder.append(text);
        }
      } else {
        if (event == 2) {
          ++depth;
        } else {
          if (event == 3) {
            --depth;
          }
        }
      }
    }
    // Returns null when no non-blank text was found, for example for an empty or whitespace-only
    // photo element.
    return builder.length() > 0 ? builder.toString() : null;
  }
}
