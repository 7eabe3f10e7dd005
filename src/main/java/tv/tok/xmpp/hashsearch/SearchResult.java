/*
 * Holds the email that SearchProvider reads from a search#hash reply; the package-private
 * constructor and field let only this package fill it, and serializing writes it back as a user
 * attribute.
 */
package tv.tok.xmpp.hashsearch;

import org.jivesoftware.smack.packet.IQ;

/**
 * This class represents the search result returned from {@link SearchByHashRequest}
 */
public class SearchResult extends IQ {

  String email;

  SearchResult() {
    super("query", "toktv:protocol:search#hash");
  }

  public String getEmail() {
    return this.email;
  }

  @Override
  protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
          IQ.IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("user");
    xml.optAttribute("email", this.email);
    xml.closeEmptyElement();
    return xml;
  }
}
