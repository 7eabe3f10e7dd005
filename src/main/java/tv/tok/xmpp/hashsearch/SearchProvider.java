/*
 * Turns the query element of a search#hash reply into a SearchResult by pulling the email
 * attribute off a user element directly inside it. register() installs one instance with Smack's
 * ProviderManager, after which Smack calls parse for matching IQs. The private constructor leaves
 * register() as the only way to create one.
 */
package tv.tok.xmpp.hashsearch;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

/**
 * XMPP provider for parsing the result from {@link SearchByHashRequest}
 */
public class SearchProvider extends IQProvider {

  @Override
  public Element parse(XmlPullParser parser, int initialDepth)
          throws XmlPullParserException, IOException, SmackException {
    return parseResult(parser, initialDepth);
  }

  public static void register() {
    ProviderManager.addIQProvider("query", "toktv:protocol:search#hash", new SearchProvider());
  }

  private SearchProvider() {
  }

  public SearchResult parseResult(XmlPullParser parser, int initialDepth)
          throws XmlPullParserException, IOException, SmackException {
    SearchResult result = new SearchResult();
    int event = 0;
    // depth counts elements opened below query; it drops to -1 only on query's own end tag, which
    // ends the loop with the parser left there.
    int depth = 0;
    // read until the end tag of the enclosing element
    while (depth >= 0) {
      event = parser.next();
      // 2 and 3 are XmlPullParser START_TAG and END_TAG.
      if (event == 2) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        // Only direct children match, and if several user elements appear the last one's email is
        // kept.
        if ((depth == 0) && (namespace.equals("toktv:protocol:search#hash")) && (name
                .equals("user"))) {
          // If no user element matches, email stays null.
          result.email = StringUtils.emptyToNull(StringUtils
                  .trim(parser.getAttributeValue("", "email")));
        }
        ++depth;
      } else if (event == 3) {
        --depth;
      }
    }
    return result;
  }
}
