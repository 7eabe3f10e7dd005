/*
 * Builds an IQ set that reports one action of the given type, tagged with the device id from
 * TokTvConfig, to the host TokTvEnvironment returns.
 */
package tv.tok.xmpp.logaction;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class LogActionRequest extends IQ {
  private String actionType;

  public LogActionRequest(String actionType) {
    super("query", "toktv:protocol:log#actions");
    setType(Type.set);
    this.actionType = actionType;
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("action");
    // Either attribute is left out when its value is null; for example, a null type gives an
    // action element with only clientId.
    xml.optAttribute("type", actionType);
    xml.optAttribute("clientId", TokTvConfig.deviceId);
    xml.closeEmptyElement();
    return xml;
  }
}
