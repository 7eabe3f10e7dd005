/*
 * Parses an attachment extension into an AttachmentElement, sending the first img, audio or sound
 * child in the attachment namespace to a dedicated parser and skipping everything else. Each
 * sub-parser reads the child's attributes while the parser is on its start tag, then walks forward
 * by depth until that child's end tag, so the outer loop resumes at the same nesting level.
 * Numeric attributes that are missing, unparsable or below 1 become 0, and undecodable thumbnail
 * data becomes null, with a warning logged instead of failing the whole stanza.
 */
package tv.tok.xmpp.attachment;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.TokTvConfig;
import tv.tok.util.StringUtils;

/**
 * Silences Android lint's check on log tag length, which TAG, built from a shared prefix plus the
 * class name, may exceed.
 */
@SuppressLint("LongLogTag")
public class AttachmentProvider extends ExtensionElementProvider {
	private static final String TAG = TokTvConfig.logTagPrefix + ".AttachmentProvider";

	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		return parseAttachment(parser, initialDepth);
	}

	public static void register() {
		ProviderManager.addExtensionProvider("attachment", "toktv:protocol:attachments", new AttachmentProvider());
	}

	private AttachmentProvider() {}

	/**
	 * Must match the namespace AttachmentElement writes; children in any other namespace are
	 * skipped as unknown.
	 */
	private static final String ATTACHMENT_NS = "toktv:protocol:attachments";

	public AttachmentElement parseAttachment(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		AttachmentElement attachment = new AttachmentElement();

		// Consume XML until we see the closing tag
		int depth = 0;
		while (depth >= 0) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				String nsUri = parser.getNamespace();
				// Only direct children (depth 0) in the namespace are candidates, and once content
				// is set later ones are skipped, so the first known child wins. The sub-parsers
				// consume through the child's END_TAG, so depth is left unchanged for them, while
				// unknown tags raise depth and their own END_TAG lowers it again.
				if (depth == 0 && nsUri.equals(ATTACHMENT_NS)) {
					if (attachment.content == null) {
						switch (tagName) {
							case "img":
								attachment.content = parseImage(parser);
								break;
							case "audio":
								attachment.content = parseAudio(parser);
								break;
							case "sound":
								attachment.content = parseSound(parser);
								break;
							default:
								++depth;
								break;
						}
					} else {
						++depth;
					}
				} else {
					++depth;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		return attachment;
	}

	private static AttachmentElement.ImageAttachment parseImage(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
		String src = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "src")));
		String url = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "url")));
		String widthStr = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "width")));
		String heightStr = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "height")));

		// Text directly inside img is the Base64 thumbnail; each piece is trimmed and appended, so
		// data split across several TEXT events or wrapped over lines is rejoined.
		StringBuilder thumbnailStrBuilder = new StringBuilder();

		// Consume XML until we see the closing tag
		int depth = 0;
		while (depth >= 0) {
			int eventType = parser.next();

			// Text at depth 0 is collected and the loop continues; text inside nested children
			// falls through and is ignored, since it changes no depth.
			if (depth == 0) {
				if (eventType == XmlPullParser.TEXT) {
					String text = StringUtils.emptyToNull(StringUtils.trim(parser.getText()));
					if (text != null) {
						thumbnailStrBuilder.append(text);
					}
					continue;
				}
			}

			if (eventType == XmlPullParser.START_TAG) {
				++depth;
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		AttachmentElement.ImageAttachment imageAttachment = new AttachmentElement.ImageAttachment();
		imageAttachment.src = src;
		imageAttachment.url = url;
		// A width that fails to parse or is below 1 ends in the catch, which logs and stores 0:
		// "abc" and "-5" both give 0, while "640" gives 640.
		if (widthStr != null) {
			try {
				imageAttachment.width = Integer.parseInt(widthStr);
				if (imageAttachment.width < 1) {
					throw new Exception();
				}
			} catch (Exception e) {
				Log.w(TAG, "invalid attached picture width: " + widthStr);
				imageAttachment.width = 0;
			}
		} else {
			imageAttachment.width = 0;
		}
		// Height follows the same rule as width.
		if (heightStr != null) {
			try {
				imageAttachment.height = Integer.parseInt(heightStr);
				if (imageAttachment.height < 1) {
					throw new Exception();
				}
			} catch (Exception e) {
				Log.w(TAG, "invalid attached picture height: " + heightStr);
				imageAttachment.height = 0;
			}
		} else {
			imageAttachment.height = 0;
		}
		// Base64.decode throws IllegalArgumentException on malformed input, which leaves the
		// thumbnail null; with no text at all it is never set and keeps its default null.
		if (thumbnailStrBuilder.length() > 0) {
			try {
				imageAttachment.thumbnail = Base64.decode(thumbnailStrBuilder.toString(), Base64.DEFAULT);
			} catch (Exception e) {
				Log.w(TAG, "invalid attached picture thumbnail base64 data: " + thumbnailStrBuilder);
				imageAttachment.thumbnail = null;
			}
		}

		return imageAttachment;
	}

	private static AttachmentElement.AudioAttachment parseAudio(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
		String lengthStr = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "length")));
		String source = null;
		String type = null;

		// Consume XML until we see the closing tag
		int depth = 0;
		while (depth >= 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				String nsUri = parser.getNamespace();
				// Only a direct source child in the namespace is read, and with several of them
				// the last one's values win. depth is still raised for it as for any tag, so its
				// END_TAG brings depth back to 0.
				if (depth == 0 && nsUri.equals(ATTACHMENT_NS) && tagName.equals("source")) {
					source = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "src")));
					type = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "type")));
				}
				++depth;
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		AttachmentElement.AudioAttachment audioAttachment = new AttachmentElement.AudioAttachment();
		audioAttachment.source = source;
		audioAttachment.type = type;
		// Length follows the same rule as the image size: missing, unparsable or below 1 gives 0.
		if (lengthStr != null) {
			try {
				audioAttachment.length = Integer.parseInt(lengthStr);
				if (audioAttachment.length < 1) {
					throw new Exception();
				}
			} catch (Exception e) {
				Log.w(TAG, "invalid attached audio length: " + lengthStr);
				audioAttachment.length = 0;
			}
		} else {
			audioAttachment.length = 0;
		}

		return audioAttachment;
	}

	private static AttachmentElement.SoundAttachment parseSound(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
		AttachmentElement.SoundAttachment sound = new AttachmentElement.SoundAttachment();

		sound.name = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "name")));
		sound.author = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "author")));
		sound.soundUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "soundURL")));
		sound.iconUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "iconURL")));

		// Consume XML until we see the closing tag
		int depth = 0;
		// sound carries only attributes, so any content is skipped until its end tag.
		while (depth >= 0) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				++depth;
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		return sound;
	}
}
