/*
 * Holds what LogActionProvider reads from a log action reply; that provider, in the same package,
 * fills the fields directly.
 */
package tv.tok.xmpp.logaction;

import org.jivesoftware.smack.packet.IQ;

public class LogActionResponse extends IQ {
  String type;
  int expire;

  LogActionResponse() {
    super("query", "toktv:protocol:log#actions");
  }

  public int getExpire() {
    return expire;
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("action");
    xml.optAttribute("type", type);
    // Only positive values are written, so the -1 or 0 the provider stores for an absent or bad
    // expire is left out.
    if (expire > 0) {
      xml.attribute("expire", String.valueOf(expire));
    }
    xml.closeEmptyElement();
    return xml;
  }
}
