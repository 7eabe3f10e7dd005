/*
 * Holds the server URL and id of an advertising extension and writes them back as an empty element
 * in its namespace. The provider in this package sets the package-private fields after using the
 * no-argument constructor.
 */
package tv.tok.xmpp.advertising;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class AdvertisingElement implements ExtensionElement {
	@Override
	public CharSequence toXML() {
		return buildXml();
	}

	String serverUrl;
	String id;

	AdvertisingElement() {}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getElementName() {
		return "advertising";
	}

	@Override
	public String getNamespace() {
		return "toktv:protocol:advertising#manual";
	}

	public final String buildXml() {
		XmlStringBuilder xml = new XmlStringBuilder(this);
		// optAttribute leaves out null values, so a missing serverUrl or id yields no attribute
		// rather than an empty one.
		xml.optAttribute("serverURL", serverUrl);
		xml.optAttribute("id", id);
		xml.closeEmptyElement();
		return xml.toString();
	}
}
