/*
 * Models an event element in the room namespace that carries at most one room. RoomEventProvider
 * fills the package-private room field while parsing, and toXML writes it back through
 * RoomXml.appendRoom.
 */
package tv.tok.xmpp.room;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Extension element carrying a room event.
 * 
 */
public class RoomEvent implements ExtensionElement
{
    RoomInfo room;
    
    RoomEvent()
    {
        
    }

    public String getNamespace()
    {
        return "toktv:protocol:room#tokens";
    }

    public String getElementName()
    {
        return "event";
    }

    public RoomInfo getRoom()
    {
        return room;
    }

    public CharSequence toXML()
    {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        
        // An event without a room serializes as an empty event element.
        if(room != null)
            RoomXml.appendRoom(room, xml);
        
        xml.closeElement(this);
        return xml.toString();
    }
}
