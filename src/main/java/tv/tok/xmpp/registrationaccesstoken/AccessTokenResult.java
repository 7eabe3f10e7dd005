/*
 * Holds the jid and password the server returns for an access-token registration.
 * AccessTokenProvider, in the same package, fills the package-private fields, and the getters
 * expose them.
 */
package tv.tok.xmpp.registrationaccesstoken;

import org.jivesoftware.smack.packet.IQ;

public class AccessTokenResult extends IQ
{
	String jid;
	String password;

	AccessTokenResult()
	{
		super( "query", "toktv:protocol:registration#accesstoken" );
	}

	public String getJid()
	{
		return jid;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * Writes the values back as <user jid=".." password=".."/> inside query, leaving out any
	 * attribute whose value is null.
	 */
	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder( IQChildElementXmlStringBuilder xml )
	{
		xml.rightAngleBracket();
		xml.halfOpenElement( "user" );
		xml.optAttribute( "jid", jid );
		xml.optAttribute( "password", password );
		xml.closeEmptyElement();

		return xml;
	}
}
