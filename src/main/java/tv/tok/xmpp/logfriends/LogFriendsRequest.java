/*
 * Builds an IQ set that sends the user's own emails and phones, plus those of friends, to the host
 * TokTvEnvironment returns. Each value is written as its own empty element with one attribute.
 */
package tv.tok.xmpp.logfriends;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class LogFriendsRequest extends IQ {
  /**
   * The four arrays are kept by reference, so any change made to them before serialization shows
   * up in the stanza.
   */
  private String[] myEmails;
  private String[] myPhones;
  private String[] friendEmails;
  private String[] friendPhones;

  public LogFriendsRequest(String[] myEmails, String[] myPhones, String[] friendEmails, String[] friendPhones) {
    super("query", "toktv:protocol:log#friends");
    setType(Type.set);
    this.myEmails = myEmails;
    this.myPhones = myPhones;
    this.friendEmails = friendEmails;
    this.friendPhones = friendPhones;
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    // Elements follow a fixed order: own emails, own phones, friend emails, friend phones. Null
    // arrays and null entries are skipped, so myEmails {"a@x", null} with friendPhones {"555"}
    // gives me email="a@x" then friend phone="555". If every array is null, the query is empty.
    xml.rightAngleBracket();
    if (myEmails != null) {
      for (String email : myEmails) {
        if (email != null) {
          xml.halfOpenElement("me");
          xml.optAttribute("email", email);
          xml.closeEmptyElement();
        }
      }
    }
    if (myPhones != null) {
      for (String phone : myPhones) {
        if (phone != null) {
          xml.halfOpenElement("me");
          xml.optAttribute("phone", phone);
          xml.closeEmptyElement();
        }
      }
    }
    if (friendEmails != null) {
      for (String email : friendEmails) {
        if (email != null) {
          xml.halfOpenElement("friend");
          xml.optAttribute("email", email);
          xml.closeEmptyElement();
        }
      }
    }
    if (friendPhones != null) {
      for (String phone : friendPhones) {
        if (phone != null) {
          xml.halfOpenElement("friend");
          xml.optAttribute("phone", phone);
          xml.closeEmptyElement();
        }
      }
    }
    return xml;
  }
}
