/*
 * Builds a get-type IQ in the soundcarousel namespace with an empty query element, sent to the
 * environment's host; SoundCarouselProvider parses the reply.
 */
package tv.tok.xmpp.soundcarousel;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

/**
 * This class builds the XMPP sound carousel request to Jeeves.
 */
public class SoundCarouselRequest extends IQ {
  public SoundCarouselRequest() {
    super("query", "toktv:protocol:soundcarousel");
    setType(IQ.Type.get);
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
          IQ.IQChildElementXmlStringBuilder xml) {
    // Only closes the opening tag, so query has no children.
    xml.rightAngleBracket();
    return xml;
  }
}
