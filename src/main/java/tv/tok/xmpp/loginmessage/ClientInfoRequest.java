/*
 * Builds an IQ get that describes this client to the host TokTvEnvironment returns. App, version,
 * SDK, device, OS, language and device id go out as attributes of a client element, followed by
 * optional capabilities and variables sections. It shares the login message namespace that
 * LoginMessageProvider registers for, so the reply is parsed there.
 */
package tv.tok.xmpp.loginmessage;

import android.os.Build;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;
import tv.tok.util.StringUtils;
import tv.tok.xmpp.extroster.ExtRosterCapability;

public class ClientInfoRequest extends IQ {
  private List<ExtRosterCapability> capabilities;
  private Map<String, String> variables;

  public ClientInfoRequest(List<ExtRosterCapability> capabilities, Map<String, String> variables) {
    super("query", "toktv:protocol:login#message");
    setType(Type.get);
    this.capabilities = capabilities;
    this.variables = variables;
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    // This bracket closes the query start tag; the second one, after the attributes, closes the
    // client start tag so that child sections can follow.
    xml.rightAngleBracket();
    xml.halfOpenElement("client");
    xml.optAttribute("app", TokTvConfig.packageName);
    xml.optAttribute("version", TokTvConfig.appVersionName);
    xml.optAttribute("sdk", TokTvConfig.sdkVersion);
    // Manufacturer and model are joined with one space, so MAKER and MODEL become "MAKER MODEL".
    xml.optAttribute("device", Build.MANUFACTURER + " " + Build.MODEL);
    xml.optAttribute("os", Build.VERSION.RELEASE);
    xml.optAttribute("lang", TokTvConfig.language);
    xml.optAttribute("id", TokTvConfig.deviceId);
    xml.rightAngleBracket();
    // Each section is written only when its collection is non-null and non-empty, so the client
    // element can close with no children.
    if (capabilities != null && capabilities.size() > 0) {
      xml.openElement("capabilities");
      for (ExtRosterCapability capability : capabilities) {
        xml.halfOpenElement("capability");
        // Unlike the client attributes, this one uses attribute rather than optAttribute, so the
        // encoded name is not optional.
        xml.attribute("name", ExtRosterCapability.encode(capability));
        xml.closeEmptyElement();
      }
      xml.closeElement("capabilities");
    }
    if (variables != null && variables.size() > 0) {
      xml.openElement("vars");
      // Each entry becomes one var element whose name attribute is dropped when the key is null.
      for (Map.Entry<String, String> varEntry : variables.entrySet()) {
        String name = varEntry.getKey();
        String value = varEntry.getValue();
        xml.halfOpenElement("var");
        xml.optAttribute("name", name);
        // A null or empty value gives a self-closing var. Other values are escaped as text, so
        // "a<b" is sent as a&lt;b. Vars appear in the map's iteration order.
        if (StringUtils.isEmpty(value)) {
          xml.closeEmptyElement();
        } else {
          xml.rightAngleBracket();
          xml.escape(value);
          xml.closeElement("var");
        }
      }
      xml.closeElement("vars");
    }
    xml.closeElement("client");
    return xml;
  }
}
