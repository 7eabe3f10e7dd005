/*
 * Parses a groupphoto element with three nested loops, each consuming events up to and including
 * the end tag of its own element. parseElement handles the groupphoto attributes and children,
 * parseShareTexts the children of sharetexts, and parseShareText the text of one sharetext. Each
 * loop skips unknown elements by counting depth, so its caller resumes right after the element it
 * handed over.
 */
package tv.tok.xmpp.groupphoto;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

// NOTE: Shared parsing of the group photo element, used by both the extension element provider
//       and the IQ provider.

class GroupPhotoParser {
    /**
     * Must be called with the parser on the groupphoto start tag, because id and serverURL are
     * read before the parser moves. Trimmed blank values become null.
     */
    static GroupPhotoElement parseElement(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        GroupPhotoElement elem = new GroupPhotoElement();
        elem.id = StringUtils.emptyToNull(StringUtils.trimOrEmpty(parser.getAttributeValue("", "id")));
        elem.serverUrl = StringUtils.emptyToNull(StringUtils.trimOrEmpty(parser.getAttributeValue("", "serverURL")));

        int depth = 0;
        while (depth >= 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                // Each sharetexts block at this level is parsed into the same element, so a later
                // block can overwrite texts from an earlier one.
                if (depth == 0 && namespace.equals("toktv:protocol:groupphoto") && name.equals("sharetexts")) {
                    parseShareTexts(parser, elem);
                } else {
                    depth++;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }
        return elem;
    }

    private static void parseShareTexts(XmlPullParser parser, GroupPhotoElement elem) throws XmlPullParserException, IOException, SmackException {
        int depth = 0;
        while (depth >= 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                String namespace = parser.getNamespace();
                if (depth == 0 && namespace.equals("toktv:protocol:groupphoto") && name.equals("sharetext")) {
                    parseShareText(parser, elem);
                } else {
                    depth++;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    private static void parseShareText(XmlPullParser parser, GroupPhotoElement elem) throws XmlPullParserException, IOException, SmackException {
        // alt is matched case-sensitively after trimming. A value outside the four known names
        // drops the text, and a missing alt makes it the default text.
        String alt = StringUtils.emptyToNull(StringUtils.trimOrEmpty(parser.getAttributeValue("", "alt")));

        StringBuilder sb = new StringBuilder();
        int depth = 0;
        while (depth >= 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.TEXT) {
                // Only text directly inside sharetext is kept, and nested elements are skipped.
                // For " Hi <b>x</b> there " the result after trimming is "Hi  there", with both
                // inner spaces kept.
                if (depth == 0) {
                    sb.append(parser.getText());
                }
            } else if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }

        String text = sb.toString().trim();
        if (text.length() > 0) {
            if (alt == null) {
                elem.shareTexts.text = text;
            } else {
                switch (alt) {
                    case "facebook":
                        elem.shareTexts.platformTexts.put(ShareTexts.Platform.FACEBOOK, text);
                        break;
                    case "twitter":
                        elem.shareTexts.platformTexts.put(ShareTexts.Platform.TWITTER, text);
                        break;
                    case "instagram":
                        elem.shareTexts.platformTexts.put(ShareTexts.Platform.INSTAGRAM, text);
                        break;
                    case "wechat":
                        elem.shareTexts.platformTexts.put(ShareTexts.Platform.WECHAT, text);
                        break;
                }
            }
        }
    }

}
