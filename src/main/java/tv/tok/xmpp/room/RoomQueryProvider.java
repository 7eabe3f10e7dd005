/*
 * Parses the query child of incoming IQs in the room namespace into a RoomResultIq. register
 * installs one instance with Smack's ProviderManager under the same element name and namespace
 * that the request classes write. Smack then calls parse, which delegates to parseResult, and
 * parseResult hands each room to RoomXml.parseRoom.
 */
package tv.tok.xmpp.room;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider parsing room query results.
 * 
 * <query>
 *   <room node="#" channel="#" server="#" port="#" role="#" claimed="#">
 *     <token from="JID" to="JID" />
 *     <retract from="JID" />
 *     <claim from="JID" />
 *     <return from="JID" />
 *     <janus token="#" mode="#">
 *       <iceserver>#</iceserver>
 *     </janus>
 *   </room>
 * </query>
 * 
 */
public class RoomQueryProvider extends IQProvider
{
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
    {
        return parseResult(parser, initialDepth);
    }
    
    public static void register()
    {
        ProviderManager.addIQProvider("query", "toktv:protocol:room#tokens", new RoomQueryProvider());
    }
    
    private RoomQueryProvider()
    {
        
    }
    
    @SuppressWarnings("unused")
    public RoomResultIq parseResult(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
    {
        // Tracks nesting inside children that are skipped; the query element's end tag brings it
        // to -1, ending the loop with the parser on that tag.
        int subDepth = 0;
        
        List<RoomInfo> rooms = new ArrayList<RoomInfo>();
        
        while(subDepth >= 0)
        {
            int eventType;
            eventType = parser.next();
            
            if(eventType == XmlPullParser.START_TAG)
            {
                String eltName = parser.getName();
                String nsName  = parser.getNamespace();
                
                if(subDepth == 0 && nsName.equals("toktv:protocol:room#tokens") && eltName.equals("room"))
                {
                    // Only rooms that are direct children are collected, in document order.
                    // parseRoom leaves the parser on the room's end tag, so the depth is
                    // unchanged.
                    rooms.add(RoomXml.parseRoom(parser));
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
        
        RoomResultIq result = new RoomResultIq();
        // The array is never null: a query with no room children gives an empty array, and two
        // rooms give an array of length 2.
        result.rooms = rooms.toArray(new RoomInfo[rooms.size()]);
        
        return result;
    }
}
