/*
 * Models a chat-markers displayed element carrying an optional message id, and serializes it as an
 * empty element whose id attribute is written only when the id is non-null.
 */
package tv.tok.xmpp.chatmarkers;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ChatMarkerDisplayed implements ExtensionElement {

    private String messageId;

    public ChatMarkerDisplayed(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:chat-markers:0";
    }

    @Override
    public String getElementName() {
        return "displayed";
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);

        // optAttribute skips a null value, so a marker built without an id serializes as a bare
        // displayed element.
        xml.optAttribute("id", messageId);
        xml.closeEmptyElement();

        return xml;
    }
}
