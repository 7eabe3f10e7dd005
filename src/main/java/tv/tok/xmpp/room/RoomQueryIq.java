package tv.tok.xmpp.room;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * IQ packet sent to server requesting a list of rooms.
 * 
 * <query />
 * 
 */
public class RoomQueryIq extends IQ
{
    public RoomQueryIq()
    {
        super("query", "toktv:protocol:room#tokens");

        // A get IQ with an empty query asks the server for every room.
        this.setType(IQ.Type.get);
    }

    public String getTo()
    {
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        // Empty query, no child elements
        xml.rightAngleBracket();

        return xml;
    }
}
