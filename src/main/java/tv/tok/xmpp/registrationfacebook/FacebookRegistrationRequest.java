/*
 * Forms the set IQ that registers a user with a Facebook access token and a privacy value. It is
 * addressed to the host TokTvEnvironment returns, and the answer is parsed by
 * FacebookRegistrationProvider.
 */
package tv.tok.xmpp.registrationfacebook;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class FacebookRegistrationRequest extends IQ
{
	private String facebookAccessToken;
	private String privacy;

	public FacebookRegistrationRequest( String facebookAccessToken, String privacy )
	{
		super( "query", "toktv:protocol:facebook#registration" );
		setType( Type.set );

		this.facebookAccessToken = facebookAccessToken;
		this.privacy = privacy;
	}

	/**
	 * Resolved at each call from the current environment and app context.
	 */
	@Override
	public String getTo()
	{
		return TokTvEnvironment.getInstance( TokTvConfig.appContext ).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		// Closes the query start tag. The body is <user facebookaccesstoken=".." privacy=".."/>,
		// and null values drop their attribute.
		xml.rightAngleBracket();

		xml.halfOpenElement("user");
		xml.optAttribute("facebookaccesstoken", facebookAccessToken);
		xml.optAttribute("privacy", privacy);
		xml.closeEmptyElement();

		return xml;
	}
}
