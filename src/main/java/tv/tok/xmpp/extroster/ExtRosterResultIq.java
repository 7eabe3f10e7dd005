/*
 * Carries the roster items of an extroster query result. ExtRosterResultProvider fills items, and
 * serializing writes each item's XML inside the query element.
 */
package tv.tok.xmpp.extroster;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class ExtRosterResultIq extends IQ {

    List<ExtRosterItem> items;

    ExtRosterResultIq() {
        super("query", "toktv:protocol:extroster");
    }

    public List<ExtRosterItem> getItems() {
        return items;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // When items was never set, an empty query is written.
        if(items != null) {
            for (ExtRosterItem item : items) {
                xml.append(item.toXML());
            }
        }
        return xml;
    }
}
