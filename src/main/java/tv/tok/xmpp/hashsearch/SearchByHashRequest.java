/*
 * Builds a get-type IQ in the search#hash namespace whose query element holds one user child
 * carrying the hash, sent to the host the environment reports; SearchProvider parses the reply
 * into a SearchResult.
 */
package tv.tok.xmpp.hashsearch;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * This class builds the XMPP search request to Jeeves for a hash
 */
public class SearchByHashRequest extends IQ {

  private String hash;

  public SearchByHashRequest(String hash) {
    super("query", "toktv:protocol:search#hash");
    setType(IQ.Type.get);
    this.hash = hash;
  }

  @Override
  public String getTo() {
    // The host is looked up on every call rather than stored, so the request follows whatever the
    // environment returns when it is sent.
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
          IQ.IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("user");
    // optAttribute writes nothing for a null hash, leaving a bare user element.
    xml.optAttribute("hash", this.hash);
    xml.closeEmptyElement();
    return xml;
  }
}
