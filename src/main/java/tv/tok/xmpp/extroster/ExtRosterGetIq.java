/*
 * Builds a get IQ carrying a query element in the toktv:protocol:extroster namespace, optionally
 * with one item element naming a jid. The recipient is always taken from the TokTvEnvironment
 * host.
 */
package tv.tok.xmpp.extroster;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;

public class ExtRosterGetIq extends IQ {

    private String jid;

    public ExtRosterGetIq() {
        super("query", "toktv:protocol:extroster");
        setType(Type.get);
    }

    public ExtRosterGetIq(String jid) {
        this();
        this.jid = jid;
    }

    @Override
    public String getTo() {
        // This override reads the host on every call, so any value passed to setTo does not affect
        // what getTo returns.
        TokTvEnvironment tokTvEnvironment = TokTvEnvironment.getInstance(TokTvConfig.appContext);
        return tokTvEnvironment.getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag, and Smack appends the query end tag after this builder
        // returns.
        xml.rightAngleBracket();
        if(!StringUtils.isEmpty(jid)) {
            xml.halfOpenElement("item");
            xml.attribute("jid", jid);
            xml.closeEmptyElement();
        }
        return xml;
    }
}
