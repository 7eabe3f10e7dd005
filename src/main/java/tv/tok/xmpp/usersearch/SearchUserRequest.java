/*
 * Builds a set-type IQ in the search#user namespace whose query element holds one user child
 * carrying the email, sent to the host the environment returns when the request is sent.
 */
package tv.tok.xmpp.usersearch;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * This class builds the XMPP user search request to Jeeves for an email
 */
public class SearchUserRequest extends IQ {

  private String email;

  public SearchUserRequest(String email) {
    super("query", "toktv:protocol:search#user");
    setType(IQ.Type.set);
    this.email = email;
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
          IQ.IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("user");
    // optAttribute leaves out the email attribute when it is null.
    xml.optAttribute("email", this.email);
    xml.closeEmptyElement();
    return xml;
  }
}
