/*
 * Builds a set request that switches notification settings on or off. Each map key becomes an
 * entry id, and its value becomes the active flag. The request goes to the host reported by the
 * app environment.
 */
package tv.tok.xmpp.settings;

import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class SettingsUpdate extends IQ {
    /**
     * The map is stored as given, so any change to it before sending changes what is written.
     */
    private Map<String,Boolean> states;
    public SettingsUpdate(Map<String,Boolean> states) {
        super("query", "toktv:protocol:notifications#settings");
        setType(IQ.Type.set);
        this.states = states;
    }

    @Override
    public String getTo() {
        return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        // A null map gives an empty query. Entries are written in the map's iteration order.
        if (states != null) {
            Iterator it = states.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                xml.halfOpenElement("entry");
                xml.optAttribute("id", (String) pairs.getKey());
                Boolean value = (Boolean) pairs.getValue();
                // For example, a key "news" mapped to true gives an entry with id='news' and
                // active='true'.
                xml.optAttribute("active", value ? "true" : "false");
                xml.closeEmptyElement();
            }
        }

        return xml;
    }
}
