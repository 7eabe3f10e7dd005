/*
 * Wires the profile protocol into Smack's ProviderManager and reads profile validation errors back
 * out of XMPP errors. registerProviders adds one IQ provider for the profile query and one
 * error-element provider for each of four error conditions. Each error provider is the same class,
 * given the element name and error type it reports. Once these providers are registered, incoming
 * errors carry ValidateProfileError elements, and getErrors collects them. registerProviders must
 * run before such stanzas are parsed, or the instanceof checks in getErrors fail and it returns an
 * empty array.
 */
package tv.tok.xmpp.profile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileProviders {
    /**
     * The four element names here must match the names looked up in getErrors, or those errors are
     * parsed but never collected.
     */
    public static void registerProviders() {
        ProviderManager.addIQProvider("query", "toktv:protocol:extroster#profile", new ProfileRequestProvider());
        ProviderManager.addExtensionProvider("conflict", "toktv:protocol:extroster#profile",
                new ValidateProfileErrorProvider("conflict", ValidateProfileError.Type.CONFLICT));
        ProviderManager.addExtensionProvider("forbidden", "toktv:protocol:extroster#profile",
                new ValidateProfileErrorProvider("forbidden", ValidateProfileError.Type.FORBIDDEN));
        ProviderManager.addExtensionProvider("not-acceptable", "toktv:protocol:extroster#profile",
                new ValidateProfileErrorProvider("not-acceptable", ValidateProfileError.Type.NOT_ACCEPTABLE));
        ProviderManager.addExtensionProvider("required", "toktv:protocol:extroster#profile",
                new ValidateProfileErrorProvider("required", ValidateProfileError.Type.REQUIRED));
    }

    /**
     * Checks the four conditions in a fixed order: conflict, forbidden, not-acceptable, required.
     * It returns at most one element per condition and an empty array when none is present.
     */
    public static ValidateProfileError[] getErrors(XMPPError error) {
        List<ValidateProfileError> errors = new ArrayList<ValidateProfileError>();
        ExtensionElement conflict = error.getExtension("conflict", "toktv:protocol:extroster#profile");
        // An element that another provider parsed, or one left unparsed, fails this check and is
        // skipped.
        if (conflict instanceof ValidateProfileError) {
            errors.add((ValidateProfileError) conflict);
        }

        ExtensionElement forbidden = error.getExtension("forbidden", "toktv:protocol:extroster#profile");
        if (forbidden instanceof ValidateProfileError) {
            errors.add((ValidateProfileError) forbidden);
        }
        ExtensionElement notAcceptable = error.getExtension("not-acceptable", "toktv:protocol:extroster#profile");
        if (notAcceptable instanceof ValidateProfileError) {
            errors.add((ValidateProfileError) notAcceptable);
        }
        ExtensionElement required = error.getExtension("required", "toktv:protocol:extroster#profile");
        if (required instanceof ValidateProfileError) {
            errors.add((ValidateProfileError) required);
        }
        return errors.toArray(new ValidateProfileError[errors.size()]);
    }

    /**
     * Turns an incoming profile query into an empty ProfileRequest.
     */
    private static class ProfileRequestProvider extends IQProvider {
        @Override
        public Element parse(XmlPullParser parser,int i) throws XmlPullParserException, IOException, SmackException {
            return parseProfile(parser, i);
        }

        /**
         * Consumes events through the query's own end tag so the parser is left just past it. Each
         * start tag raises the depth and each end tag lowers it; for example, a query holding one
         * empty child goes from depth 1 to 0, and the closing query tag then takes it to -1 and
         * ends the loop. initialDepth is not read.
         */
        public ProfileRequest parseProfile(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
            // skip the query content; depth is counted from the query element itself
            int depth = 0;
            ProfileRequest model = new ProfileRequest();
            for (boolean done = false; !done; ) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    ++depth;
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (--depth < 0) {
                        done = true;
                    }
                }
            }
            return model;
        }
    }

    /**
     * One instance is registered per error condition, and the element name and type are fixed at
     * registration.
     */
    private static class ValidateProfileErrorProvider extends ExtensionElementProvider {

        private String elementName;
        private ValidateProfileError.Type type;

        @Override
        public Element parse(XmlPullParser parser,int i) throws XmlPullParserException, IOException, SmackException {
            return parseError(parser, i);
        }

        ValidateProfileErrorProvider(String elementName, ValidateProfileError.Type type) {
            this.elementName = elementName;
            this.type = type;
        }

        /**
         * Builds the error from the element name and type given at registration, then fills the
         * name fields from the error element's content.
         */
        public ValidateProfileError parseError(
                XmlPullParser parser,int initialDepth) throws XmlPullParserException, IOException, SmackException {
            int depth = 0;
            ValidateProfileError model = new ValidateProfileError(elementName, type);
            for (boolean done = false; !done; ) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    String namespace = parser.getNamespace();
                    // Only a name element that is a direct child of the error element is read; if
                    // several appear, the last one's attributes win.
                    if (depth == 0 &&
                            "toktv:protocol:extroster#profile".equals(namespace) && "name".equals(name)) {
                        // getAttributeValue returns null for a missing attribute, so absent parts
                        // stay null.
                        model.firstName = parser.getAttributeValue("", "first");
                        model.lastName = parser.getAttributeValue("", "last");
                        model.nick = parser.getAttributeValue("", "nick");
                    }
                    ++depth;
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Dropping below zero means the error element's own end tag was consumed;
                    // break ends the loop just as the done flag does in the other parsers.
                    if (--depth < 0) {
                        break;
                    }
                }
            }
            return model;
        }
    }
}
