/*
 * Builds an IQ set, addressed to the host TokTvEnvironment returns, that logs an email
 * registration and carries its privacy value as an attribute of a single user element.
 */
package tv.tok.xmpp.logemailregistration;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class LogEmailRegistrationRequest extends IQ {
  private String privacy;

  public LogEmailRegistrationRequest(String privacy) {
    super("query", "toktv:protocol:log#emailregistration");
    setType(Type.set);
    this.privacy = privacy;
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("user");
    // A null privacy drops the attribute and sends an empty user element.
    xml.optAttribute("privacy", privacy);
    xml.closeEmptyElement();
    return xml;
  }
}
