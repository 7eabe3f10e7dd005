/*
 * Parses sound extension elements into SoundElement objects. register() maps the element name
 * sound in the toktv:protocol:room#play namespace to a provider. The private constructor makes
 * register() the only way to get an instance, and it must be called before such elements arrive.
 * parse calls parseSound, which reads the url attribute and then moves the parser past the
 * element.
 */
package tv.tok.xmpp.roomsound;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

public class SoundElementProvider extends ExtensionElementProvider
{
	@Override
	public Element parse( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		return parseSound( xpp, initialDepth );
	}

	public static void register()
	{
		ProviderManager.addExtensionProvider( "sound", "toktv:protocol:room#play", new SoundElementProvider() );
	}

	private SoundElementProvider()
	{
		super();
	}

	/**
	 * Expects the parser on the sound start tag, since the attribute is read before any next()
	 * call. The URL goes through StringUtils.decode, then normalize.
	 */
	public SoundElement parseSound( XmlPullParser xpp, int initialDepth )
		throws XmlPullParserException, IOException, SmackException
	{
		int eventType;

		SoundElement soundStanza = new SoundElement();
		soundStanza.url = StringUtils.normalize(StringUtils.decode(xpp.getAttributeValue("", "url")));

		// Skips any content until sound's own end tag. For <sound url="u"/> the first next()
		// returns that end tag, so depth becomes -1 and the loop stops at once. With one nested
		// child, depth goes 1, 0, -1.
		int depth = 0;
		while (depth >= 0)
		{
			eventType = xpp.next();

			if (eventType == XmlPullParser.START_TAG)
			{
				++depth;
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				--depth;
			}
		}

		return soundStanza;
	}
}
