/*
 * Builds a set-type IQ that sends a return request for one room, identified by node, channel and
 * server, as an empty return element inside the room element. Unlike the claim and retract
 * requests it names no user. Its recipient comes from the app environment on every getTo call.
 */
package tv.tok.xmpp.room;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * IQ packet sent to server requesting return to a room.
 * 
 * <query> <room node="..." channel="..." server="..."> <return/> </room> </query>
 * 
 */
public class RoomReturnIq extends IQ
{
    private String node;
    private String channel;
    private String server;
    
    public RoomReturnIq(String node, String channel, String server)
    {
        super("query", "toktv:protocol:room#tokens");
        
        this.setType(IQ.Type.set);
        this.node = node;
        this.channel = channel;
        this.server = server;
    }
    
    public String getTo()
    {
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }
    
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        xml.rightAngleBracket();
        
        xml.halfOpenElement("room");
        // optAttribute leaves out attributes whose value is null, so a room given only a node
        // yields just a node attribute on the element.
        xml.optAttribute("node", node);
        xml.optAttribute("channel", channel);
        xml.optAttribute("server", server);
        xml.rightAngleBracket();
        
        // Add return request
        xml.halfOpenElement("return");
        xml.closeEmptyElement();
        
        xml.closeElement("room");
        
        return xml;
    }
}
