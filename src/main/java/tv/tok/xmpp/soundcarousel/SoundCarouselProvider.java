/*
 * Parses a soundcarousel reply into a SoundCarouselResult holding one Sound per direct sound child
 * of query. parseSounds walks the children and hands each sound start tag to parseSound, which
 * reads four attributes and then skips to that element's end tag. register() installs the single
 * instance with ProviderManager.
 */
package tv.tok.xmpp.soundcarousel;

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

/**
 * XMPP provider for parsing the result from {@link SoundCarouselRequest}.
 */
public class SoundCarouselProvider extends IQProvider {

  @Override
  public Element parse(XmlPullParser parser, int initialDepth)
      throws XmlPullParserException, IOException, SmackException {
    return parseSounds(parser, initialDepth);
  }

  public static void register() {
    ProviderManager.addIQProvider("query", "toktv:protocol:soundcarousel", new SoundCarouselProvider());
  }

  private SoundCarouselProvider() {
  }

  public SoundCarouselResult parseSounds(XmlPullParser parser, int initialDepth)
      throws XmlPullParserException, IOException, SmackException {
    List sounds = new ArrayList();
    int event = 0;
    // depth tracks nesting below query; the loop stops when query's own end tag takes it to -1.
    int depth = 0;
    // read until the end tag of the enclosing element
    while (depth >= 0) {
      event = parser.next();
      // 2 and 3 are XmlPullParser START_TAG and END_TAG.
      if (event == 2) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        if ((depth == 0) && (namespace.equals("toktv:protocol:soundcarousel")) && (name.equals("sound"))) {
          // parseSound consumes everything through the sound's end tag, so depth is not raised
          // here and that end tag is never seen by this loop.
          sounds.add(parseSound(parser));
        } else {
          // Any other start tag, and a sound element nested deeper, only counts towards depth; its
          // contents are ignored.
          ++depth;
          continue;
        }
      } else if (event == 3) {
        --depth;
      }
    }

    SoundCarouselResult result = new SoundCarouselResult();
    // With no sound children the result holds an empty array, not null.
    result.sounds = (SoundCarouselResult.Sound[]) sounds.toArray(new SoundCarouselResult.Sound[sounds.size()]);
    return result;
  }

  private static SoundCarouselResult.Sound parseSound(XmlPullParser parser)
    throws XmlPullParserException, IOException {
    SoundCarouselResult.Sound sound = new SoundCarouselResult.Sound();
    // Each attribute is trimmed and an empty value passed through emptyToNull before storage.
    sound.name = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "name")));
    sound.author = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "author")));
    // The reply's URL attributes are read under the upper-case names soundURL and iconURL.
    sound.soundUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "soundURL")));
    sound.iconUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "iconURL")));
    int depth = 0;
    int event = 0;
    // skip the contents of the sound element
    while (depth >= 0) {
      event = parser.next();
      if (event == 2)
        ++depth;
      else if (event == 3) {
        --depth;
      }
    }
    return sound;
  }
}
