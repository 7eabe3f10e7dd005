/*
 * Carries the jid and password returned by an email registration. The fields are package-private
 * so EmailRegistrationProvider can set them while parsing, and callers read them through the
 * getters.
 */
package tv.tok.xmpp.registrationemail;

import org.jivesoftware.smack.packet.IQ;

public class EmailRegistrationResult extends IQ
{
	String jid;
	String password;

	EmailRegistrationResult()
	{
		super( "query", "toktv:protocol:registration#email" );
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
	 * Serialises the stored values as a single empty user element; null fields produce no
	 * attribute.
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
