/*
 * Carries the rooms decoded by RoomQueryProvider, which creates it through the package-private
 * constructor and then sets rooms. Serializing writes each room back with RoomXml.appendRoom
 * inside the query element.
 */
package tv.tok.xmpp.room;

import org.jivesoftware.smack.packet.IQ;

/**
 * Packet containing zero or more rooms.
 * 
 */
public class RoomResultIq extends IQ
{
    RoomInfo[] rooms;

    RoomResultIq()
    {
        super("query", "toktv:protocol:room#tokens");
    }
    
    public RoomInfo[] getRooms()
    {
        return rooms;
    }
    
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml)
    {
        xml.rightAngleBracket();
        
        if(rooms != null)
        {
            for(RoomInfo room : rooms)
                RoomXml.appendRoom(room, xml);
        }
        
        return xml;
    }
}
