/*
 * Holds the data parsed from one room element: its attributes as strings, its token, retract,
 * claim and return entries as arrays, and optional Janus settings. Fields are package-private so
 * RoomXml can fill them while the getters only read them. Each nested class mirrors one child
 * element.
 */
package tv.tok.xmpp.room;

/**
 * Represents a room with its tokens, retracts, claims, returns and Janus information.
 * 
 */
public class RoomInfo
{
    String node;
    String channel;
    String server;
    String port;
    String claimed;
    String role;
    /**
     * Stays null when the room had no janus child in the namespace; RoomXml.parseRoom keeps only
     * the first one it meets.
     */
    Janus janus;
    /**
     * After RoomXml.parseRoom these four arrays are never null, only empty when no matching child
     * was present.
     */
    Token[] tokens;
    Retract[] retracts;
    Claim[] claims;
    Return[] returns;
    
    public String getNode()
    {
        return node;
    }
    
    public String getChannel()
    {
        return channel;
    }
    
    public String getServer()
    {
        return server;
    }
    
    public String getPort()
    {
        return port;
    }
    
    public Janus getJanus()
    {
        return janus;
    }
    
    public String getRole()
    {
        return role;
    }
    
    public String getClaimed()
    {
        return claimed;
    }
    
    /**
     * Returns the stored array itself, so a change made by a caller is seen by every other holder
     * of this RoomInfo.
     */
    public Token[] getTokens()
    {
        return tokens;
    }
    
    public Retract[] getRetracts()
    {
        return retracts;
    }
    
    public Claim[] getClaims()
    {
        return claims;
    }
    
    public Return[] getReturns()
    {
        return returns;
    }
    
    static public class Return
    {
        String from;
        
        public String getFrom()
        {
            return from;
        }
    }
    
    static public class Claim
    {
        String from;
        
        public String getFrom()
        {
            return from;
        }
    }
    
    static public class Retract
    {
        String from;
        
        public String getFrom()
        {
            return from;
        }
    }
    
    static public class Token
    {
        String from;
        String to;
        
        public String getFrom()
        {
            return from;
        }
        
        public String getTo()
        {
            return to;
        }
    }
    
    static public class Janus
    {
        String token;
        String mode;
        String[] iceServers;
        
        public String getToken()
        {
            return token;
        }
        
        public String getMode()
        {
            return mode;
        }
        
        public String[] getIceServers()
        {
            return iceServers;
        }
    }
}
