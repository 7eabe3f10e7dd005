/*
 * Parses the token query IQ into a TokenResponse. The outer loop scans the query's children and
 * hands each token element in the token namespace to fillToken, which stores its serverURL
 * attribute and direct text. register() binds this provider to the query element in that
 * namespace.
 */
package tv.tok.xmpp.token;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokenProvider extends IQProvider {
	@Override
	public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		return parseToken(parser, initialDepth);
	}

	public static void register() {
		ProviderManager.addIQProvider("query", "toktv:protocol:attachments#token", new TokenProvider());
	}

	private TokenProvider() {}

	public TokenResponse parseToken(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
		TokenResponse token = new TokenResponse();

		// Consume XML until we see the closing tag
		int depth = 0;
		while (depth >= 0) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String tagName = parser.getName();
				String nsUri = parser.getNamespace();
				boolean recurse = true;
				// A token element is consumed by fillToken through its END_TAG, so depth is not
				// raised for it, while any other start tag raises depth so that its own end tag
				// evens it out. With several token elements, each one overwrites the previous
				// values.
				if (nsUri.equals("toktv:protocol:attachments#token")) {
					switch (tagName) {
						case "token":
							fillToken(parser, token);
							recurse = false;
							break;
					}
				}
				if (recurse) {
					++depth;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		return token;
	}

	public void fillToken(XmlPullParser parser, TokenResponse token) throws XmlPullParserException, IOException, SmackException {
		// serverURL is stored as given, without the trimming used by the other providers, and a
		// missing attribute gives null.
		token.serverUrl = parser.getAttributeValue("", "serverURL");

		StringBuilder str = null;

		// Consume XML until we see the closing tag
		int depth = 0;
		while (depth >= 0) {
			int eventType = parser.next();
			// Only text directly inside token is collected; str stays null when there is none, so
			// the token ends up null rather than an empty string.
			if (eventType == XmlPullParser.TEXT && depth == 0) {
				if (str == null) {
					str = new StringBuilder();
				}
				str.append(parser.getText());
			} else if (eventType == XmlPullParser.START_TAG) {
				++depth;
			} else if (eventType == XmlPullParser.END_TAG) {
				--depth;
			}
		}

		token.token = (str != null ? str.toString() : null);
	}
}
