/*
 * Builds an XMPP get request in the muc#admin namespace whose recipient is the room address given
 * to the constructor. When an affiliation is given, the query carries a single item element naming
 * it. For example, an affiliation of "member" gives one item element with affiliation='member'.
 */
package tv.tok.xmpp.muc;

import org.jivesoftware.smack.packet.IQ;

public class MucAdminQuery extends IQ {

    private String to;
    private String affiliation;

    public MucAdminQuery(String to, String affiliation) {
        super("query", "http://jabber.org/protocol/muc#admin");
        setType(IQ.Type.get);
        this.to = to;
        this.affiliation = affiliation;
    }

    @Override
    public String getTo() {
        return to;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // With a null affiliation the query element is sent empty.
        if (affiliation != null) {
            xml.halfOpenElement("item");
            xml.attribute("affiliation", affiliation);
            xml.closeEmptyElement();
        }
        return xml;
    }
}
