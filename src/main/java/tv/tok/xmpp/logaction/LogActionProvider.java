/*
 * Parses replies in the log actions namespace into a LogActionResponse, once register has
 * installed an instance with Smack's ProviderManager. The parser walks from the query start tag to
 * its matching end tag and reads the type and expire attributes of a top-level action element.
 */
package tv.tok.xmpp.logaction;

import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.TokTvConfig;
import tv.tok.util.StringUtils;

public class LogActionProvider extends IQProvider {
  private static final String TAG = TokTvConfig.logTagPrefix + ".LogActionProvider";

  /**
   * Must run before a log action reply arrives, so that Smack routes query elements in this
   * namespace to this provider.
   */
  public static void register() {
    ProviderManager.addIQProvider("query", "toktv:protocol:log#actions", new LogActionProvider());
  }

  /**
   * Private, so register is the only place in the shown code that makes an instance.
   */
  private LogActionProvider() {
  }

  @Override
  public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
    return parseResponse(parser, initialDepth);
  }

  public LogActionResponse parseResponse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
    LogActionResponse response = new LogActionResponse();
    // depth counts the elements open below query; the end tag of query takes it to -1, which ends
    // the loop.
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        // Only an action directly under query is read, and if several appear the last one wins.
        // With none, type stays null and expire keeps the int default 0, not -1.
        if (depth == 0 && (namespace.equals("toktv:protocol:log#actions")) && name.equals("action")) {
          response.type = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "type")));
          String expire = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "expire")));
          // A missing, blank or non-numeric expire becomes -1; for example " 30 " is trimmed to
          // 30, while "soon" is logged and gives -1.
          if (expire != null) {
            try {
              response.expire = Integer.parseInt(expire);
            } catch (Exception e) {
              Log.e(TAG, "invalid expire value in logaction response: " + expire, e);
              response.expire = -1;
            }
          } else {
            response.expire = -1;
          }
        }
        depth++;
      } else if (eventType == XmlPullParser.END_TAG) {
        depth--;
      }
    }
    return response;
  }
}
