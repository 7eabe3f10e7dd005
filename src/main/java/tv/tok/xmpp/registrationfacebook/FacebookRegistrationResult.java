/*
 * Stores the jid and password from a Facebook registration reply. FacebookRegistrationProvider
 * sets the package-private fields during parsing, and the getters return them.
 */
package tv.tok.xmpp.registrationfacebook;

import org.jivesoftware.smack.packet.IQ;

public class FacebookRegistrationResult extends IQ
{
	String jid;
	String password;

	FacebookRegistrationResult()
	{
		super( "query", "toktv:protocol:facebook#registration" );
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
	 * Emits <user jid=".." password=".."/> inside query, leaving out any attribute whose value is
	 * null.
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
