/*
 * Builds a set-type IQ that asks the server to issue room tokens. One room element carries the
 * inviter, node and game plus a fixed janus flag, and it holds one token element per user to
 * invite. The server address comes from the app environment each time getTo is called.
 */
package tv.tok.xmpp.room;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

/**
 * IQ packet sent to server with a token for each listed user.
 * 
 * <query>
 *   <room inviter="JID" node="#" game="#" janus="true">
 *     <token to="JID" />
 *     ...
 *   </room>
 * </query>
 * 
 */
public class RoomInviteIq extends IQ
{
    private String inviter;
    private User[] users;
    private String node;
    private String game;
    
    public RoomInviteIq(String inviter, User[] users, String node, String game)
    {
        super("query", "toktv:protocol:room#tokens");
        
        this.setType(IQ.Type.set);
        this.inviter = inviter;
        this.users = users;
        this.node = node;
        this.game = game;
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
        xml.optAttribute("inviter", inviter);
        xml.optAttribute("node", node);
        xml.optAttribute("game", game);
        // This attribute is written unconditionally, unlike the others, which optAttribute drops
        // when their value is null.
        xml.attribute("janus", "true");
        xml.rightAngleBracket();
        
        // A null users array yields a room with no tokens, and null entries are skipped, so three
        // users with one null produce two token elements.
        if(users != null)
        {
            for(User user : users)
            {
                if(user == null)
                    continue;
                
                // Add invite requests
                xml.halfOpenElement("token");
                xml.attribute("to", user.getJid());
                xml.closeEmptyElement();
            }
        }
        
        xml.closeElement("room");
        
        return xml;
    }
}
