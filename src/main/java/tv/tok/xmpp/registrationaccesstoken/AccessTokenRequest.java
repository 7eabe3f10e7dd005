/*
 * Builds the set IQ that sends an access token to the registration service. It is addressed to the
 * host TokTvEnvironment reports for the app context, and AccessTokenProvider parses the reply.
 */
package tv.tok.xmpp.registrationaccesstoken;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class AccessTokenRequest extends IQ
{
	private String accessToken;

	public AccessTokenRequest( String accessToken )
	{
		super( "query", "toktv:protocol:registration#accesstoken" );
		setType( Type.set );

		this.accessToken = accessToken;
	}

	/**
	 * The host is looked up on each call rather than stored, so the address follows the current
	 * environment.
	 */
	@Override
	public String getTo()
	{
		return TokTvEnvironment.getInstance( TokTvConfig.appContext ).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder( IQChildElementXmlStringBuilder xml )
	{
		// Closes the opening query tag, so the body becomes <user accesstoken="..."/>. A null
		// token leaves the attribute out.
		xml.rightAngleBracket();

		xml.halfOpenElement( "user" );
		xml.optAttribute( "accesstoken", accessToken );
		xml.closeEmptyElement();

		return xml;
	}
}
