/*
 * Builds a set-type IQ that sends a claim request for one room, identified by node, channel and
 * server. The constructor stores these values, and getIQChildElementBuilder writes them into a
 * room element holding one empty claim element. The claim element's from attribute carries the
 * user's JID only when a user was given.
 */
package tv.tok.xmpp.room;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

/**
 * IQ packet sent to server requesting a claim in a given room.
 * 
 * <query> <room node="..." channel="..." server="..."> <claim from="JID"/> </room> </query>
 * 
 */
public class RoomClaimIq extends IQ
{
    private User user;
    private String node;
    private String channel;
    private String server;
    
    public RoomClaimIq(User user, String node, String channel, String server)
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
     * packet, so every request goes to that host.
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
        
        // Add claim request
        xml.halfOpenElement("claim");
        // With a null user the claim element is written with no attributes at all.
        if(user != null)
            xml.attribute("from", user.getJid());
        xml.closeEmptyElement();
        
        xml.closeElement("room");
        
        return xml;
    }
}
