/*
 * Builds the get IQ that asks for a token: an empty query element in the token namespace,
 * addressed to the host taken from TokTvEnvironment on each getTo call.
 */
package tv.tok.xmpp.token;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class TokenRequest extends IQ {
	public TokenRequest() {
		super("query", "toktv:protocol:attachments#token");
		setType(Type.get);
	}

	@Override
	public String getTo() {
		return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
		// Closes the query's start tag with no children, so the request carries no payload.
		xml.rightAngleBracket();
		return xml;
	}
}
