package tv.tok.xmpp.devicetoken;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * An IQ Stanza which is used for removing device tokens from the server.
 */
public class RemoveTokenIq extends IQ {
    private String token;

    /**
     * Create a Remove Token IQ Stanza.
     *
     * @param token The device token.
     */
    public RemoveTokenIq(final String token) {
        // Shares element and namespace with AddTokenIq, so the child name "remove" or "add" is all
        // that tells the two requests apart.
        super("query", "toktv:protocol:device#token");
        setType(Type.set);
        this.token = token;
    }

    @Override
    public String getTo() {
        // Always directed to jeeves, use the host of jeeves for XMPP.
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag so the remove element is written as its child.
        xml.rightAngleBracket();
        xml.halfOpenElement("remove");
        xml.optAttribute("token", token);
        xml.optAttribute("os", "android");
        xml.closeEmptyElement();
        return xml;
    }
}
