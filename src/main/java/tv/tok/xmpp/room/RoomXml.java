/*
 * Reads and writes the room element that room query results and room events share. parseRoom is
 * called with the parser on a room start tag and walks its children, passing each recognised one
 * to a helper. The helper reads the child's attributes and then consumes the element, so it
 * returns with the parser on that element's end tag and the caller's depth count stays correct.
 * appendRoom writes a RoomInfo back as a room element with no namespace declaration of its own, so
 * it takes the namespace of the enclosing query or event element.
 */
package tv.tok.xmpp.room;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tv.tok.util.StringUtils;

/**
 * Static XML helper methods for parsing and writing RoomInfo objects.
 * 
 */
class RoomXml
{
    /**
     * Attributes are read from the current start tag, so this must run before the parser advances.
     * On return the parser sits on the room's end tag, which callers rely on to keep their own
     * depth counts at zero.
     */
    static RoomInfo parseRoom(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        int subDepth = 0;
        
        RoomInfo room = new RoomInfo();
        // Each attribute is looked up without a namespace and passed through normalize and then
        // emptyToNull. getAttributeValue hands back null for a missing attribute.
        room.node = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "node")));
        room.channel = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "channel")));
        room.server = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "server")));
        room.port = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "port")));
        room.role = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "role")));
        room.claimed = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "claimed")));
        
        RoomInfo.Janus janus = null;
        
        // Children are gathered into one list per kind, so order within each kind follows the
        // document but the order between different kinds is not kept.
        List<RoomInfo.Token> tokens = new ArrayList<RoomInfo.Token>();
        List<RoomInfo.Retract> retracts = new ArrayList<RoomInfo.Retract>();
        List<RoomInfo.Claim> claims = new ArrayList<RoomInfo.Claim>();
        List<RoomInfo.Return> returns = new ArrayList<RoomInfo.Return>();
        
        while(subDepth >= 0)
        {
            int eventType;
            eventType = parser.next();
            
            if(eventType == XmlPullParser.START_TAG)
            {
                String eltName = parser.getName();
                String nsName  = parser.getNamespace();
                
                // Only direct children in the room namespace are recognised; unknown or nested
                // elements just raise subDepth until their end tags bring it back down.
                if(subDepth == 0 && nsName.equals("toktv:protocol:room#tokens"))
                {
                    if("token".equals(eltName))
                    {
                        RoomInfo.Token token = parseToken(parser);
                        tokens.add(token);
                    }
                    else if("retract".equals(eltName))
                    {
                        RoomInfo.Retract retract = parseRetract(parser);
                        retracts.add(retract);
                    }
                    else if("claim".equals(eltName))
                    {
                        RoomInfo.Claim claim = parseClaim(parser);
                        claims.add(claim);
                    }
                    else if("return".equals(eltName))
                    {
                        RoomInfo.Return retn = parseReturn(parser);
                        returns.add(retn);
                    }
                    else if("janus".equals(eltName) && janus == null)
                    {
                        janus = parseJanus(parser);
                    }
                    else
                    {
                        subDepth++;
                    }
                }
                else
                {
                    subDepth++;
                }
            }
            else if(eventType == XmlPullParser.END_TAG)
            {
                subDepth--;
            }
        }
        
        // Every list is converted, even when empty, so the four arrays are never null, whereas
        // janus stays null if no janus child was seen.
        room.tokens = tokens.toArray(new RoomInfo.Token[tokens.size()]);
        room.retracts = retracts.toArray(new RoomInfo.Retract[retracts.size()]);
        room.claims = claims.toArray(new RoomInfo.Claim[claims.size()]);
        room.returns = returns.toArray(new RoomInfo.Return[returns.size()]);
        room.janus = janus;
        
        return room;
    }
    
    private static RoomInfo.Token parseToken(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        RoomInfo.Token token = new RoomInfo.Token();
        token.from = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "from")));
        token.to = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "to")));
        
        skipElement(parser);
        
        return token;
    }
    
    private static RoomInfo.Retract parseRetract(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        RoomInfo.Retract retract = new RoomInfo.Retract();
        retract.from = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "from")));
        
        skipElement(parser);
        
        return retract;
    }
    
    private static RoomInfo.Claim parseClaim(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        RoomInfo.Claim claim = new RoomInfo.Claim();
        claim.from = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "from")));
        
        skipElement(parser);
        
        return claim;
    }
    
    private static RoomInfo.Return parseReturn(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        RoomInfo.Return retn = new RoomInfo.Return();
        retn.from = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "from")));
        
        skipElement(parser);
        
        return retn;
    }

    /**
     * Reads token and mode from the janus start tag, then walks its children until the janus end
     * tag, collecting iceserver children in document order.
     */
    private static RoomInfo.Janus parseJanus(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        RoomInfo.Janus janus = new RoomInfo.Janus();
        janus.token = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "token")));
        janus.mode = StringUtils.emptyToNull(StringUtils.normalize(parser.getAttributeValue("", "mode")));
        
        List<String> iceServers = new ArrayList<String>();
        
        int subDepth = 0;
        while(subDepth >= 0)
        {
            int eventType = parser.next();
            
            if(eventType == XmlPullParser.START_TAG)
            {
                String eltName = parser.getName();
                String nsName  = parser.getNamespace();
                
                if(subDepth == 0 && nsName.equals("toktv:protocol:room#tokens"))
                {
                    if("iceserver".equals(eltName))
                    {
                        // Add each distinct, non-blank ice server
                        String server = parseIceServer(parser);
                        // Values that StringUtils.isBlank rejects are dropped, and so is any value
                        // already in the list, so iceserver texts a, a and b give the array [a,
                        // b].
                        if(!StringUtils.isBlank(server) && !iceServers.contains(server))
                            iceServers.add(server);
                    }
                    else
                    {
                        subDepth++;
                    }
                }
                else
                {
                    subDepth++;
                }
            }
            else if(eventType == XmlPullParser.END_TAG)
            {
                subDepth--;
            }
        }
        
        // Need the flat list of ice servers
        janus.iceServers = iceServers.toArray(new String[iceServers.size()]);
        
        return janus;
    }
    
    /**
     * Collects only text that sits directly inside the iceserver element and joins the pieces
     * without a separator. For a<x>b</x>c, the pieces from a and c are kept and b is ignored. It
     * returns once the iceserver end tag takes subDepth to -1, and the result is trimmed.
     */
    private static String parseIceServer(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        StringBuilder sb = new StringBuilder();
        
        int subDepth = 0;
        while(subDepth >= 0)
        {
            int eventType = parser.next();
            
            if(subDepth == 0 && eventType == XmlPullParser.TEXT)
            {
                // Normalize and build-up the inner text
                String value = StringUtils.emptyToNull(StringUtils.normalize(parser.getText()));
                if(value != null)
                    sb.append(value);
            }
            else if(eventType == XmlPullParser.START_TAG)
            {
                subDepth++;
            }
            else if(eventType == XmlPullParser.END_TAG)
            {
                subDepth--;
            }
        }
        
        return sb.toString().trim();
    }
    
    /**
     * Must be called with the parser on a start tag, and advances it to the matching end tag. For
     * <token><x/></token>, the start of x raises the count to 1, its end lowers it to 0, and the
     * token end tag gives -1.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // Ensure everything inside element is consumed
        int subDepth = 0;
        while(subDepth >= 0)
        {
            int eventType = parser.next();
            if(eventType == XmlPullParser.START_TAG)
            {
                subDepth++;
            }
            else if(eventType == XmlPullParser.END_TAG)
            {
                subDepth--;
            }
        }
    }
    
    /**
     * Writes node, channel, server, port and role, omitting any that are null, then one empty
     * element per token, retract, claim and return entry; claimed and janus are not written. Null
     * arrays are skipped, but each entry in them is dereferenced, so the entries must be non-null.
     */
    static void appendRoom(RoomInfo room, XmlStringBuilder xml)
    {
        xml.halfOpenElement("room");
        xml.optAttribute("node", room.node);
        xml.optAttribute("channel", room.channel);
        xml.optAttribute("server", room.server);
        xml.optAttribute("port", room.port);
        xml.optAttribute("role", room.role);
        xml.rightAngleBracket();
        
        if(room.tokens != null)
        {
            for(RoomInfo.Token token : room.tokens)
            {
                xml.halfOpenElement("token");
                xml.optAttribute("from", token.from);
                xml.optAttribute("to", token.to);
                xml.closeEmptyElement();
            }
        }
        
        if(room.retracts != null)
        {
            for(RoomInfo.Retract retract : room.retracts)
            {
                xml.halfOpenElement("retract");
                xml.optAttribute("from", retract.from);
                xml.closeEmptyElement();
            }
        }
        
        if(room.claims != null)
        {
            for(RoomInfo.Claim claim : room.claims)
            {
                xml.halfOpenElement("claim");
                xml.optAttribute("from", claim.from);
                xml.closeEmptyElement();
            }
        }
        
        if(room.returns != null)
        {
            for(RoomInfo.Return retn : room.returns)
            {
                xml.halfOpenElement("return");
                xml.optAttribute("from", retn.from);
                xml.closeEmptyElement();
            }
        }
        
        xml.closeElement("room");
    }
}
