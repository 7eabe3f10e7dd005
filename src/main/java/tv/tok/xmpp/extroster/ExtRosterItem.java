/*
 * Base for extroster item elements: every item shares the extroster namespace and the item element
 * name. Two items are equal only when they have the same concrete class and jid, which lets the
 * result parser drop repeated jids.
 */
package tv.tok.xmpp.extroster;

import org.jivesoftware.smack.packet.ExtensionElement;

public abstract class ExtRosterItem implements ExtensionElement {

    /**
     * Set by ExtRosterItemParser after parsing, and read by both equals and hashCode.
     */
    String jid;

    public String getJid() {
        return jid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ExtRosterItem that = (ExtRosterItem) o;

        return jid.equals(that.jid);

    }

    @Override
    public int hashCode() {
        return jid.hashCode();
    }

    @Override
    public String getNamespace() {
        return "toktv:protocol:extroster";
    }

    @Override
    public String getElementName() {
        return "item";
    }

}
