/*
 * Parses the server's reply to an email registration into an EmailRegistrationResult. register()
 * binds query elements in the email-registration namespace to a provider instance. Because the
 * constructor is private, register() is the only way to get an instance, and it must be called
 * before the reply is received. parse passes straight to parseEmailRegistration, which reads the
 * user child's jid and password.
 */
package tv.tok.xmpp.registrationemail;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class EmailRegistrationProvider extends IQProvider
{
	@Override
	public Element parse( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		return parseEmailRegistration( xpp, initialDepth );
	}

	public static void register()
	{
		ProviderManager.addIQProvider( "query", "toktv:protocol:registration#email", new EmailRegistrationProvider() );
	}

	private EmailRegistrationProvider()
	{
		super();
	}

	/**
	 * Reads events until the end tag of the enclosing query. Start tags raise depth and end tags
	 * lower it. For a reply holding only <user .../>, depth goes 0, then 1, then 0, then -1 at
	 * </query>, and the loop ends there.
	 */
	public EmailRegistrationResult parseEmailRegistration( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		int eventType;
		String name;
		String namespace;

		EmailRegistrationResult emailRegistrationResult = new EmailRegistrationResult();
		int depth = 0;
		while (depth >= 0)
		{
			eventType = xpp.next();

			if (eventType == XmlPullParser.START_TAG)
			{
				name = xpp.getName();
				namespace =  xpp.getNamespace();

				// Nested elements and other direct children are skipped. A second user element
				// replaces the first one's values, and with no user element the result's fields
				// remain null.
				if (depth == 0)
				{
					if (namespace.equals("toktv:protocol:registration#email") && name.equals("user"))
					{
						// Values pass through StringUtils.decode and then normalize, in that
						// order.
						emailRegistrationResult.jid = StringUtils.normalize(StringUtils.decode(xpp.getAttributeValue("", "jid")));
						emailRegistrationResult.password = StringUtils.normalize(StringUtils.decode(xpp.getAttributeValue("", "password")));
					}
				}
				++depth;
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				--depth;
			}
		}

		return emailRegistrationResult;
	}
}
