/*
 * An empty profile query in the extroster profile namespace. The package-private constructor means
 * only code in this package, such as the profile provider, can create it.
 */
package tv.tok.xmpp.profile;

import org.jivesoftware.smack.packet.IQ;

public class ProfileRequest extends IQ {
    ProfileRequest() {
        super("query", "toktv:protocol:extroster#profile");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
