/*
 * Result of a token query, holding the server URL and token text that TokenProvider fills in.
 * Serializing writes them back as a token child of the query element.
 */
package tv.tok.xmpp.token;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.util.StringUtils;

public class TokenResponse extends IQ {
	String serverUrl;
	String token;

	TokenResponse() {
		super("query", "toktv:protocol:attachments#token");
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getToken() {
		return token;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		xml.rightAngleBracket();
		xml.halfOpenElement("token");
		xml.optAttribute("serverURL", serverUrl);
		xml.rightAngleBracket();
		// The token is trimmed only on output; the stored value keeps any surrounding whitespace
		// from the parsed text.
		xml.optAppend(StringUtils.trim(token));
		xml.closeElement("token");
		return xml;
	}
}
