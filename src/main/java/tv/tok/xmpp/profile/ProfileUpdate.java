/*
 * Builds a set request that updates the user's first name, last name and nickname. The request
 * goes to the host reported by the app environment. All three values go as attributes on a single
 * name element.
 */
package tv.tok.xmpp.profile;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;

public class ProfileUpdate extends IQ {
    private String firstName;
    private String lastName;
    private String nick;

    public ProfileUpdate(String firstName, String lastName, String nick) {
        super("query", "toktv:protocol:extroster#profile");
        setType(IQ.Type.set);
        this.firstName = firstName;
        this.lastName = lastName;
        this.nick = nick;
    }

    @Override
    public String getTo() {
        // The host is read anew on each call rather than being fixed when the request is built.
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("name");
        // Any value for which StringUtils.isEmpty reports true is left out. The name element is
        // always written, so an update with nothing set sends a bare name element.
        if (!StringUtils.isEmpty(firstName)) {
            xml.attribute("first", firstName);
        }
        if (!StringUtils.isEmpty(lastName)) {
            xml.attribute("last", lastName);
        }
        if (!StringUtils.isEmpty(nick)) {
            xml.attribute("nick", nick);
        }
        xml.closeEmptyElement();
        return xml;
    }
}
