/*
 * Models an attachment extension wrapping a single content element (image, audio or sound) and
 * serializes it as an attachment element with the content's XML inside. Each content class writes
 * its own XML in buildXml, which its toXML delegates to. The package-private no-argument
 * constructors and fields let the provider in this package fill instances field by field while
 * parsing, while the public constructors set everything at once for outgoing stanzas.
 */
package tv.tok.xmpp.attachment;

import android.util.Base64;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class AttachmentElement implements ExtensionElement {
	@Override
	public CharSequence toXML() {
		return buildXml();
	}

	AttachmentBase content;

	AttachmentElement() {}

	public AttachmentElement(AttachmentBase content) {
		this.content = content;
	}

	public AttachmentBase getContent() {
		return content;
	}

	@Override
	public String getElementName() {
		return "attachment";
	}

	@Override
	public String getNamespace() {
		return "toktv:protocol:attachments";
	}

	public final String buildXml() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		xml.rightAngleBracket();
		// optAppend skips a null content, so an attachment without content serializes as an empty
		// open and close pair.
		xml.optAppend(content);
		xml.closeElement(this);
		return xml.toString();
	}

	/**
	 * Shared base that puts every content element in the attachment namespace; subclasses supply
	 * the element name and their XML.
	 */
	public abstract static class AttachmentBase implements ExtensionElement {
		@Override
		public String getNamespace() {
			return "toktv:protocol:attachments";
		}
	}

	public static class ImageAttachment extends AttachmentBase {
		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		String src;
		String url;
		int width;
		int height;
		/**
		 * Raw thumbnail bytes, written as Base64 text without line breaks inside the img element
		 * and left out entirely when null.
		 */
		byte[] thumbnail;

		ImageAttachment() {}

		public ImageAttachment(String src, String url, int width, int height, byte[] thumbnail) {
			this.src = src;
			this.url = url;
			this.width = width;
			this.height = height;
			this.thumbnail = thumbnail;
		}

		public String getSrc() {
			return src;
		}

		public String getUrl() {
			return url;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public byte[] getThumbnail() {
			return thumbnail;
		}

		@Override
		public String getElementName() {
			return "img";
		}

		public String buildXml() {
			XmlStringBuilder xml = new XmlStringBuilder(this);
			xml.optAttribute("src", src);
			xml.optAttribute("url", url);
			// Width and height are always written, even as 0, which is the value the provider
			// stores for a missing or invalid size.
			xml.attribute("width", String.valueOf(width));
			xml.attribute("height", String.valueOf(height));
			xml.rightAngleBracket();
			if (thumbnail != null) {
				xml.append(Base64.encodeToString(thumbnail, Base64.NO_WRAP));
			}
			xml.closeElement(this);
			return xml.toString();
		}
	}

	public static class AudioAttachment extends AttachmentBase {
		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		String source;
		String type;
		/**
		 * Only a length above zero is written, so 0 serializes as no length attribute at all.
		 */
		int length;

		AudioAttachment() {}

		public AudioAttachment(String source, String type, int length) {
			this.source = source;
			this.type = type;
			this.length = length;
		}

		public String getSource() {
			return source;
		}

		public String getType() {
			return type;
		}

		public int getLength() {
			return length;
		}

		@Override
		public String getElementName() {
			return "audio";
		}

		public String buildXml() {
			XmlStringBuilder xml = new XmlStringBuilder(this);
			if (length > 0) {
				xml.attribute("length", String.valueOf(length));
			}
			xml.rightAngleBracket();

			// The source reference and media type go on a nested empty source element rather than
			// on audio itself, giving for example <audio length='30'><source src='...'
			// type='...'/></audio>.
			xml.halfOpenElement("source");
			xml.optAttribute("src", source);
			xml.optAttribute("type", type);
			xml.closeEmptyElement();

			xml.closeElement(this);
			return xml.toString();
		}
	}

	public static class SoundAttachment extends AttachmentBase {
		@Override
		public CharSequence toXML() {
			return buildXml();
		}

		String name;
		String author;
		String iconUrl;
		String soundUrl;

		SoundAttachment() {}

		public SoundAttachment(String name, String author, String iconUrl, String soundUrl) {
			this.name = name;
			this.author = author;
			this.iconUrl = iconUrl;
			this.soundUrl = soundUrl;
		}

		public String getName() {
			return name;
		}

		public String getAuthor() {
			return author;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public String getSoundUrl() {
			return soundUrl;
		}

		@Override
		public String getElementName() {
			return "sound";
		}

		/**
		 * All four attributes are optional and the element has no content, so it closes as an
		 * empty element.
		 */
		public String buildXml() {
			XmlStringBuilder xml = new XmlStringBuilder(this);
			xml.optAttribute("name", name);
			xml.optAttribute("author", author);
			xml.optAttribute("iconURL", iconUrl);
			xml.optAttribute("soundURL", soundUrl);
			xml.closeEmptyElement();
			return xml.toString();
		}
	}
}
