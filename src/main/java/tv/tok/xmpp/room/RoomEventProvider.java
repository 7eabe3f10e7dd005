/*
 * Turns an incoming event element of the room namespace into a RoomEvent. register installs one
 * instance with Smack's ProviderManager. Smack then calls parse, which delegates to parseEvent to
 * walk the children and hand a direct room child to RoomXml.parseRoom.
 */
package tv.tok.xmpp.room;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provider parsing room event extensions.
 * 
 * <event>
 *   <room ...>
 *     ...
 *   </room>
 * </event>
 * 
 */
public class RoomEventProvider extends ExtensionElementProvider
{
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
    {
        return parseEvent(parser, initialDepth);
    }
    
    public static void register()
    {
        ProviderManager.addExtensionProvider("event", "toktv:protocol:room#tokens", new RoomEventProvider());
    }
    
    private RoomEventProvider()
    {
        
    }

    @SuppressWarnings("unused")
    public RoomEvent parseEvent(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException
    {
        // Counts nesting inside children that are skipped, and the event's own end tag takes it to
        // -1. For <event><x><room/></x><room/></event>, x raises it to 1 and the inner room to 2,
        // their ends bring it back to 0, the second room is parsed, and the event end gives -1.
        int subDepth = 0;
        
        RoomEvent result = new RoomEvent();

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
                    // parseRoom consumes through the room's end tag, so subDepth stays 0; if
                    // several rooms appear, the last one parsed replaces the earlier ones.
                    result.room = RoomXml.parseRoom(parser);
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

        return result;
    }
}
