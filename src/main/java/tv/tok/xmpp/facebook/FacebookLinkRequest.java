/*
 * Builds an IQ set that sends a Facebook access token to the host TokTvEnvironment returns, as a
 * query element in the Facebook link namespace that wraps one empty user element.
 */
package tv.tok.xmpp.facebook;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class FacebookLinkRequest extends IQ {
  private String accessToken;

  public FacebookLinkRequest(String accessToken) {
    super("query", "toktv:protocol:facebook#link");
    setType(Type.set);
    this.accessToken = accessToken;
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("user");
    // optAttribute leaves the attribute out when the token is null, which sends a bare user
    // element.
    xml.optAttribute("facebookaccesstoken", accessToken);
    xml.closeEmptyElement();
    return xml;
  }
}
