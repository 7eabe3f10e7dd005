package tv.tok.xmpp.devicetoken;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * An IQ Stanza which is used for adding device tokens to the server.
 */
public class AddTokenIq extends IQ {
    private String token;

    /**
     * Create an Add Token IQ Stanza.
     *
     * @param token The device token.
     */
    public AddTokenIq(final String token) {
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
        // Closes the query start tag so the add element is written as its child.
        xml.rightAngleBracket();
        xml.halfOpenElement("add");
        // optAttribute skips a null value, so a null token sends an add element that carries only
        // "os".
        xml.optAttribute("token", token);
        xml.attribute("os", "android");
        xml.closeEmptyElement();
        return xml;
    }
}
