/*
 * IQ carrying a group photo inside a query element; GroupPhotoIqProvider sets the element when
 * parsing, and serializing appends its XML, or nothing when it is null.
 */
package tv.tok.xmpp.groupphoto;

import org.jivesoftware.smack.packet.IQ;

public class GroupPhotoIq extends IQ {

    GroupPhotoElement element;

    GroupPhotoIq() {
        super("query", "toktv:protocol:groupphoto");
    }

    public GroupPhotoElement getElement() {
        return element;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();

        if (element != null) {
            xml.append(element.buildXml());
        }

        return xml;
    }
}
