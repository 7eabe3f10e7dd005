package tv.tok.xmpp.registrationemail;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Failure of email registration. It also records whether the server reported a conflict.
 */
public class RegistrationEmailException extends Exception
{
	private boolean conflict = false;

	/**
	 * Creates a new email registration exception.
	 *
	 * @param message The message describing the error.
	 * @param cause The underlying exception, may be null.
	 */
	public RegistrationEmailException( String message, Exception cause )
	{
		super(message, cause);

		// Only an XMPPErrorException whose condition is conflict sets the flag. Any other cause,
		// or a null one, leaves it false.
		if (cause!=null && cause instanceof XMPPException.XMPPErrorException)
		{
			XMPPError xmppError = ((XMPPException.XMPPErrorException)cause).getXMPPError();
			if (xmppError!=null && XMPPError.Condition.conflict.equals(xmppError.getCondition()))
			{
				conflict = true;
			}
		}
	}

	public RegistrationEmailException( Exception cause )
	{
		this( "unable to complete email registration", cause );
	}

	public RegistrationEmailException( String message )
	{
		this( message, null );
	}

	public boolean isConflict()
	{
		return conflict;
	}
}
