/*
 * Creates the set IQ that asks the registration service to register a user by email with a first
 * and last name. It is sent to the host that TokTvEnvironment gives for the app context.
 * EmailRegistrationProvider turns the reply into an EmailRegistrationResult.
 */
package tv.tok.xmpp.registrationemail;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class EmailRegistrationRequest extends IQ
{
	private String email;
	private String firstName;
	private String lastName;

	public EmailRegistrationRequest( String email, String firstName, String lastName )
	{
		super( "query", "toktv:protocol:registration#email" );
		setType( Type.set );

		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	/**
	 * The destination is computed on every call from the environment, not kept in a field.
	 */
	@Override
	public String getTo()
	{
		return TokTvEnvironment.getInstance( TokTvConfig.appContext ).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		// Ends the query start tag before adding children. The output is <user email=".."
		// firstname=".." lastname=".."/>, and each null value omits its attribute.
		xml.rightAngleBracket();

		xml.halfOpenElement("user");
		xml.optAttribute("email", email);
		xml.optAttribute("firstname", firstName);
		xml.optAttribute("lastname", lastName);
		xml.closeEmptyElement();

		return xml;
	}
}
