/*
 * Holds one profile validation error: which condition was raised and the name values the server
 * sent with it. The provider in this package sets the element name and type at construction and
 * fills the three package-private name fields while parsing. toXML writes the element back out
 * with its namespace and a single name child.
 */
package tv.tok.xmpp.profile;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class ValidateProfileError implements ExtensionElement {

    /**
     * This is the same value as the registered element name, for example "not-acceptable", and it
     * is used both by getElementName and as the outer tag in toXML.
     */
    private String elementName;
    private Type type;

    String firstName;
    String lastName;
    String nick;

    ValidateProfileError(String elementName, Type type) {
        this.elementName = elementName;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNick() {
        return nick;
    }

    @Override
    public String getNamespace() {
        return "toktv:protocol:extroster#profile";
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    /**
     * Writes something like a conflict element in the profile namespace wrapping a name element
     * with first, last and nick attributes. Each attribute is left out when its field is null, but
     * the name element is always written.
     */
    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(elementName);
        xml.attribute("xmlns", "toktv:protocol:extroster#profile");
        xml.rightAngleBracket();
        xml.halfOpenElement("name");
        if (firstName != null) {
            xml.attribute("first", firstName);
        }
        if (lastName != null) {
            xml.attribute("last", lastName);
        }
        if (nick != null) {
            xml.attribute("nick", nick);
        }
        xml.closeEmptyElement();
        xml.closeElement(elementName);
        return xml;
    }

    public enum Type {
        CONFLICT,
        FORBIDDEN,
        NOT_ACCEPTABLE,
        REQUIRED,
    }
}
