/*
 * Builds a set IQ in the toktv:protocol:room#play namespace that asks the service to play a sound
 * URL in a room, identified by server and channel. It goes to the host from TokTvEnvironment. This
 * namespace is also the one SoundElement and SoundElementProvider use for sound elements.
 */
package tv.tok.xmpp.roomsound;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class RoomSoundRequest extends IQ
{
	private String url;
	private String server;
	private String channel;

	/**
	 * Note the argument order: server, channel, url. It differs from the field order.
	 */
	public RoomSoundRequest( String server, String channel, String url )
	{
		super( "query", "toktv:protocol:room#play" );
		setType( Type.set );

		this.url = url;
		this.server = server;
		this.channel = channel;
	}

	@Override
	public String getTo()
	{
		return TokTvEnvironment.getInstance( TokTvConfig.appContext ).getJeevesHost();
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
	{
		// Produces <room server=".." channel=".."><sound url=".."/></room>. The second
		// rightAngleBracket closes the room start tag so sound can nest inside it, and
		// closeElement must come after sound. Null values omit their attribute.
		xml.rightAngleBracket();
		xml.halfOpenElement("room");
		xml.optAttribute("server", server);
		xml.optAttribute("channel", channel);
		xml.rightAngleBracket();

		xml.halfOpenElement("sound");
		xml.optAttribute("url", url);
		xml.closeEmptyElement();

		xml.closeElement("room");

		return xml;
	}
}
