/*
 * Reads the server's answer to a Facebook registration into a FacebookRegistrationResult.
 * register() installs a provider for query elements in the toktv:protocol:facebook#registration
 * namespace, which is the namespace FacebookRegistrationRequest and FacebookRegistrationResult
 * also use. It has to run before a reply comes in. parse delegates to parseFacebookRegistration,
 * which takes jid and password from the user element directly under query.
 */
package tv.tok.xmpp.registrationfacebook;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class FacebookRegistrationProvider extends IQProvider
{
	@Override
	public Element parse( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		return parseFacebookRegistration( xpp, initialDepth );
	}

	public static void register()
	{
		ProviderManager.addIQProvider( "query", "toktv:protocol:facebook#registration", new FacebookRegistrationProvider() );
	}

	private FacebookRegistrationProvider()
	{
		super();
	}

	/**
	 * Tracks depth relative to the query element and stops when it drops below 0, that is at
	 * query's own end tag. Example: <user/> then </query> gives depth 1, 0, -1.
	 */
	public FacebookRegistrationResult parseFacebookRegistration( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		int eventType;
		String name;
		String namespace;

		FacebookRegistrationResult facebookRegistrationResult = new FacebookRegistrationResult();
		int depth = 0;
		while (depth >= 0)
		{
			eventType = xpp.next();

			if (eventType == XmlPullParser.START_TAG)
			{
				name = xpp.getName();
				namespace =  xpp.getNamespace();

				// Only direct children named user in this namespace are read. Repeats overwrite
				// earlier values, and absence leaves jid and password null.
				if (depth == 0)
				{
					if (namespace.equals("toktv:protocol:facebook#registration") && name.equals("user"))
					{
						// Each attribute is first decoded with StringUtils.decode and then
						// normalized.
						facebookRegistrationResult.jid = StringUtils.normalize( StringUtils.decode(xpp.getAttributeValue("", "jid")) );
						facebookRegistrationResult.password = StringUtils.normalize( StringUtils.decode(xpp.getAttributeValue("", "password")) );
					}
				}
				++depth;
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				--depth;
			}
		}

		return facebookRegistrationResult;
	}
}
