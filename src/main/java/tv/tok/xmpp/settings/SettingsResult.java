/*
 * Holds the parsed reply to a notification settings request as an array of entries, each with an
 * id, a description and an active flag. SettingsProvider fills the package-private fields
 * directly. Serializing writes one entry element per entry.
 */
package tv.tok.xmpp.settings;

import org.jivesoftware.smack.packet.IQ;

public class SettingsResult extends IQ {
    Entry[] entries;

    SettingsResult() {
        super("query", "toktv:protocol:notifications#settings");
    }

    public Entry[] getEntries() {
        // Returns the stored array itself. It is null only if the array was never assigned, and
        // SettingsProvider always assigns one.
        return entries;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (entries != null) {
            for (Entry e : entries) {
                xml.halfOpenElement("entry");
                xml.optAttribute("id", e.id);
                xml.optAttribute("description", e.description);
                // The active attribute is always written, as "true" or "false"; id and description
                // are left out when null.
                xml.optAttribute("active", e.active ? "true" : "false");
                xml.closeEmptyElement();
            }
        }
        return xml;
    }

    public static class Entry {
        String id;
        String description;
        boolean active;

        public String getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }

        public boolean getActive() {
            return active;
        }
    }
}
