/*
 * Builds a set-type IQ that sends a retract request for one room, identified by node, channel and
 * server. The room element holds one empty retract element whose to attribute carries the user's
 * JID when a user was given. With a null user, the retract element is written without attributes.
 */
package tv.tok.xmpp.room;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

/**
 * IQ packet sent to server with a retract request for a given room.
 * 
 * <query> <room node="..." channel="..." server="..."> <retract to="JID"/> </room> </query>
 * 
 */
public class RoomRetractIq extends IQ
{
    private User user;
    private String node;
    private String channel;
    private String server;
    
    public RoomRetractIq(User user, String node, String channel, String server)
    {
        super("query", "toktv:protocol:room#tokens");
        
        this.setType(IQ.Type.set);
        this.user = user;
        this.node = node;
        this.channel = channel;
        this.server = server;
    }
    
    /**
     * The recipient is looked up from the app environment on each call rather than stored in the
     * packet.
     */
    public String getTo()
    {
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }
    
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        xml.rightAngleBracket();
        
        xml.halfOpenElement("room");
        xml.optAttribute("node", node);
        xml.optAttribute("channel", channel);
        xml.optAttribute("server", server);
        xml.rightAngleBracket();
        
        // Add retract request
        xml.halfOpenElement("retract");
        if(user != null)
            xml.attribute("to", user.getJid());
        xml.closeEmptyElement();
        
        xml.closeElement("room");
        
        return xml;
    }
}
