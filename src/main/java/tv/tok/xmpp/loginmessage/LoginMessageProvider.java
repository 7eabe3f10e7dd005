/*
 * Parses the login message reply into a LoginMessageResponse, after register has installed the
 * provider with Smack's ProviderManager. parseResponse walks the children of query and hands each
 * known section (message, analytics, config, audio, groupphoto) to its own parser. Each helper
 * starts on its element's start tag and reads through that element's end tag, so the caller's
 * depth count stays balanced without counting the section itself. A section that is absent leaves
 * its response field null, and a repeated section overwrites the earlier one.
 */
package tv.tok.xmpp.loginmessage;

import android.util.Base64;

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

public class LoginMessageProvider extends IQProvider {
  /**
   * Must run once before the reply arrives, so that Smack routes query elements in this namespace
   * here.
   */
  public static void register() {
    ProviderManager.addIQProvider("query", "toktv:protocol:login#message", new LoginMessageProvider());
  }

  @Override
  public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
    return parseResponse(parser, initialDepth);
  }

  public LoginMessageResponse parseResponse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
    LoginMessageResponse response = new LoginMessageResponse();
    // depth counts the elements open below query; the end tag of query takes it to -1, which ends
    // the loop.
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        if (depth == 0 && (namespace.equals("toktv:protocol:login#message"))) {
          // the section parsers consume their whole element, so depth stays unchanged for them
          switch (name) {
            case "message":
              response.message = parseMessage(parser);
              break;
            case "analytics":
              response.dimensions = parseAnalytics(parser);
              break;
            case "config":
              response.config = parseConfig(parser);
              break;
            case "audio":
              response.audio = parseAudio(parser);
              break;
            case "groupphoto":
              response.groupPhoto = parseGroupPhoto(parser);
              break;
            // An unknown top-level element is counted like a nested one, so its own end tag brings
            // depth back to 0.
            default:
              ++depth;
          }
        } else {
          ++depth;
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        --depth;
      }
    }
    return response;
  }

  /**
   * Reads the text attribute while the parser still sits on the start tag, then skips to the
   * matching end tag so the caller resumes after this element. An absent or blank text gives null.
   * Otherwise the value is base64-decoded with flags 0 (Android's default) and read as UTF-8.
   * Invalid base64 becomes an IOException, which aborts the whole parse.
   */
  private static String parseMessage(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
    String base64Text = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "text")));
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        ++depth;
      } else if (eventType == XmlPullParser.END_TAG) {
        --depth;
      }
    }
    if (base64Text == null) {
      return null;
    }
    byte[] bytes;
    try {
      bytes = Base64.decode(base64Text, 0);
    } catch (Exception e) {
      throw new IOException("invalid base64", e);
    }
    return new String(bytes, "UTF-8");
  }

  /**
   * Looks for a dimensions element directly inside analytics. parseDimensions consumes it whole,
   * so depth does not change for it. If none is found the result is null, and if several are found
   * the last one wins.
   */
  private LoginMessageResponse.Dimension[] parseAnalytics(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
    LoginMessageResponse.Dimension[] dimensions = null;
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        if (depth == 0 && (namespace.equals("toktv:protocol:login#message")) && name.equals("dimensions")) {
          dimensions = parseDimensions(parser);
        } else {
          ++depth;
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        --depth;
      }
    }
    return dimensions;
  }

  private LoginMessageResponse.Dimension[] parseDimensions(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
    // Keeps only top-level dimension elements whose trimmed index and value are both non-empty.
    // For example, index="1" value=" " is dropped, while index=" 3 " value="x" is kept as 3 and x.
    // When none qualify, the result is an empty array, not null.
    List<LoginMessageResponse.Dimension> dimensions = new ArrayList<LoginMessageResponse.Dimension>();
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        if (depth == 0 && (namespace.equals("toktv:protocol:login#message")) && name.equals("dimension")) {
          LoginMessageResponse.Dimension dimension = new LoginMessageResponse.Dimension();
          dimension.index = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "index")));
          dimension.value = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "value")));
          if (dimension.index != null && dimension.value != null) {
            dimensions.add(dimension);
          }
        }
        // Here depth rises for matched elements too, because this method does not consume a
        // dimension's end tag itself.
        ++depth;
      } else if (eventType == XmlPullParser.END_TAG) {
        --depth;
      }
    }
    return dimensions.toArray(new LoginMessageResponse.Dimension[dimensions.size()]);
  }

  /**
   * Reads all four attributes from the start tag, trimmed and with blanks turned to null, then
   * skips any content up to the matching end tag.
   */
  private static LoginMessageResponse.AudioSettings parseAudio(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
    LoginMessageResponse.AudioSettings audio = new LoginMessageResponse.AudioSettings();
    audio.codec = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "codec")));
    audio.quality = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "quality")));
    audio.audioPerPacket = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "audioPerPacket")));
    audio.threshold = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "threshold")));
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        ++depth;
      } else if (eventType == XmlPullParser.END_TAG) {
        --depth;
      }
    }
    return audio;
  }

  private static LoginMessageResponse.GroupPhotoSettings parseGroupPhoto(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
    LoginMessageResponse.GroupPhotoSettings groupPhoto = new LoginMessageResponse.GroupPhotoSettings();
    groupPhoto.backgroundUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "backgroundUrl")));
    // preview and previewSound default to true and become false only for the exact lowercase value
    // "false". previewVibrate is true only for the exact value "true". So a groupphoto with no
    // attributes gives true, true, false, and "False" still counts as true for preview.
    groupPhoto.preview = !"false".equals(StringUtils.trim(parser.getAttributeValue("", "preview")));
    groupPhoto.previewSound = !"false".equals(StringUtils.trim(parser.getAttributeValue("", "previewSound")));
    groupPhoto.previewSoundUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "previewSoundUrl")));
    groupPhoto.previewVibrate = "true".equals(StringUtils.trim(parser.getAttributeValue("", "previewVibrate")));
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        ++depth;
      } else if (eventType == XmlPullParser.END_TAG) {
        --depth;
      }
    }
    return groupPhoto;
  }

  /**
   * Reads the config switches and server URLs from the direct children of config; names it does
   * not know are ignored.
   */
  private LoginMessageResponse.ConfigSettings parseConfig(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
    LoginMessageResponse.ConfigSettings config = new LoginMessageResponse.ConfigSettings();
    int depth = 0;
    while (depth >= 0) {
      int eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName();
        String namespace = parser.getNamespace();
        // entries are read only at the top level and in the login message namespace; depth
        // follows every element, as each one's end tag takes it back
        if (depth == 0 && (namespace.equals("toktv:protocol:login#message"))) {
          switch (name) {
            case "acr":
              // value is compared with "on" ignoring case, so "ON" enables the switch, while a
              // missing value or "off" leaves it false.
              config.acrEnabled = "on".equalsIgnoreCase(StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "value"))));
              config.acrServerUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "serverURL")));
              break;
            case "usersearch":
              config.userSearchServerUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "serverURL")));
              break;
            case "geolocation":
              config.geolocationServerUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "serverURL")));
              break;
            case "notifications":
              config.notificationsEnabled = "on".equalsIgnoreCase(StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "value"))));
              break;
            case "groupchat":
              config.groupchatEnabled = "on".equalsIgnoreCase(StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "value"))));
              break;
          }
        }
        ++depth;
      } else if (eventType == XmlPullParser.END_TAG) {
        --depth;
      }
    }
    return config;
  }
}
