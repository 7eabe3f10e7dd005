/*
 * Represents a sound extension element in the toktv:protocol:room#play namespace, carrying one
 * URL. SoundElementProvider creates and fills it through the package-private constructor and
 * field. toXML serialises it through buildXml.
 */
package tv.tok.xmpp.roomsound;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class SoundElement implements ExtensionElement
{
	String url;

	@Override
	public CharSequence toXML()
	{
		return this.buildXml();
	}

	SoundElement()
	{
	}

	public String getUrl()
	{
		return url;
	}

	@Override
	public String getNamespace()
	{
		return "toktv:protocol:room#play";
	}

	@Override
	public String getElementName()
	{
		return "sound";
	}

	/**
	 * XmlStringBuilder(this) starts <sound with the element's namespace. closeEmptyElement ends it
	 * as />, giving for example <sound xmlns="toktv:protocol:room#play" url="u"/>.
	 */
	public final String buildXml()
	{
		XmlStringBuilder xml = new XmlStringBuilder(this);

		xml.optAttribute("url", url);

		xml.closeEmptyElement();
		return xml.toString();
	}
}
