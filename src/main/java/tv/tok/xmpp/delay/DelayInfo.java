/*
 * Represents a jabber:x:delay element whose optional stamp is filled in by DelayInfoProvider in
 * the same package. It writes the stamp back as an empty x element with a stamp attribute
 * formatted by the shared GMT formatter.
 */
package tv.tok.xmpp.delay;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DelayInfo implements ExtensionElement {

    /**
     * Null when the incoming element had no usable stamp, and buildXml then omits the attribute.
     */
    Date stamp;

    @Override
    public CharSequence toXML() {
        return buildXml();
    }

    DelayInfo() {
    }


    public Date getStamp() {
        return stamp;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "jabber:x:delay";
    }



    public final String buildXml() {
        XmlStringBuilder xml = new XmlStringBuilder(this);

        if(stamp != null) {
            xml.attribute("stamp", DelayFormats.formatter.format(stamp));
        }
        xml.closeEmptyElement();

        return xml.toString();
    }
}
