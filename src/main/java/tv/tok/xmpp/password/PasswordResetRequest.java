/*
 * Builds a set request asking the server to reset a user's password. The request goes to the host
 * that the app environment reports. The query holds one user element carrying the user's JID and
 * an optional language.
 */
package tv.tok.xmpp.password;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.user.User;

public class PasswordResetRequest extends IQ {
    private User user;
    private String lang;

    public PasswordResetRequest(User user, String lang) {
        super("query", "toktv:protocol:password#reset");
        setType(IQ.Type.set);
        this.user = user;
        this.lang = lang;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.halfOpenElement("user");
        // With a null user the user element is still written, just without a jid attribute.
        if (user != null) {
            xml.attribute("jid", user.getJid());
        }
        // optAttribute leaves the attribute out when lang is null.
        xml.optAttribute("lang", lang);
        xml.closeEmptyElement();
        return xml;
    }
}
