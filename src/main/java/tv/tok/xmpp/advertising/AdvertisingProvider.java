/*
 * Parses an advertising extension from a pull parser into an AdvertisingElement by taking its id
 * and serverURL attributes and then skipping all of the element's content. register() binds the
 * element name and namespace to a single provider instance, so it has to run before such elements
 * can be parsed from incoming stanzas.
 */
package tv.tok.xmpp.advertising;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class AdvertisingProvider extends ExtensionElementProvider {
	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		return parseAdvertising(parser, initialDepth);
	}

	public static void register() {
		ProviderManager.addExtensionProvider("advertising", "toktv:protocol:advertising#manual", new AdvertisingProvider());
	}

	private AdvertisingProvider() {}

	public AdvertisingElement parseAdvertising(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		AdvertisingElement advertising = new AdvertisingElement();

		// The attributes are read here, while the parser still sits on the start tag, because
		// parser.next() below moves off it.
		advertising.id = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "id")));
		advertising.serverUrl = StringUtils.emptyToNull(StringUtils.trim(parser.getAttributeValue("", "serverURL")));

		// Consume XML until we see the closing tag
		int depth = 0;
		// depth counts open tags nested inside the element and reaches -1 only at the element's
		// own END_TAG, so the loop leaves the parser on that closing tag; for
		// <advertising><x/></advertising> it goes 0, 1, 0, -1.
		while (depth >= 0) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				++depth;
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		return advertising;
	}
}
