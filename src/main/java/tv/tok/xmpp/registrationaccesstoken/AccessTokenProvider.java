/*
 * Turns the server's reply to an access-token registration into an AccessTokenResult. register()
 * maps the query element in the access-token namespace to a new provider in Smack's
 * ProviderManager, and it must run before the reply arrives. Smack then calls parse, which passes
 * the parser to parseAccessToken to read jid and password from the user child.
 */
package tv.tok.xmpp.registrationaccesstoken;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class AccessTokenProvider extends IQProvider
{
	@Override
	public Element parse( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		return parseAccessToken( xpp, initialDepth );
	}

	public static void register()
	{
		ProviderManager.addIQProvider( "query", "toktv:protocol:registration#accesstoken", new AccessTokenProvider() );
	}

	private AccessTokenProvider()
	{
		super();
	}

	/**
	 * Counts depth below the query element, so depth 0 means a direct child. For <query><user
	 * jid="a" password="b"/></query> the steps are: start of user (attributes read, depth 1), end
	 * of user (depth 0), end of query (depth -1, loop stops). This leaves the parser on query's
	 * end tag.
	 */
	public AccessTokenResult parseAccessToken( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		int eventType;
		String name;
		String namespace;

		AccessTokenResult accessTokenResult = new AccessTokenResult();
		int depth = 0;
		while (depth >= 0)
		{
			eventType = xpp.next();

			if (eventType == XmlPullParser.START_TAG)
			{
				name = xpp.getName();
				namespace =  xpp.getNamespace();

				// Only direct children are checked. Each matching user overwrites earlier values,
				// and if none appears both fields stay null.
				if (depth == 0)
				{
					if (namespace.equals("toktv:protocol:registration#accesstoken") && name.equals("user"))
					{
						// Both attribute values go through StringUtils.decode first and then
						// normalize.
						accessTokenResult.jid = StringUtils.normalize(StringUtils.decode(xpp.getAttributeValue("", "jid")));
						accessTokenResult.password = StringUtils.normalize(StringUtils.decode(xpp.getAttributeValue("", "password")));
					}
				}
				++depth;
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				--depth;
			}
		}

		return accessTokenResult;
	}
}
