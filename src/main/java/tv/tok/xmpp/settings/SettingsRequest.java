/*
 * Builds a get request with an empty notification settings query, sent to the host reported by the
 * app environment. A reply in this namespace is parsed by SettingsProvider once its register
 * method has run.
 */
package tv.tok.xmpp.settings;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class SettingsRequest extends IQ {
    public SettingsRequest() {
        super("query", "toktv:protocol:notifications#settings");
        setType(Type.get);
    }

    @Override
    public String getTo() {
        // The host is looked up on each call, so it follows the current environment.
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        return xml;
    }
}
