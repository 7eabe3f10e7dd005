/*
 * Builds an IQ set that logs one ad event for an ad id. The event is carried in the namespace
 * suffix rather than in an attribute, so each kind of event goes out under its own namespace.
 */
package tv.tok.xmpp.logadvertising;

import org.jivesoftware.smack.packet.IQ;

import tv.tok.TokTvConfig;
import tv.tok.TokTvEnvironment;

public class LogAdvertisingRequest extends IQ {
  private String adId;

  public LogAdvertisingRequest(Event event, String adId) {
    // eventName is static, so it can run inside the super call; for example, VIDEO_MIDPOINT yields
    // toktv:protocol:log#advertising#videomidpoint. A null event throws NullPointerException at
    // the switch.
    super("query", "toktv:protocol:log#advertising#" + eventName(event));
    setType(Type.set);
    this.adId = adId;
  }

  @Override
  public String getTo() {
    return TokTvEnvironment.getInstance(TokTvConfig.appContext).getJeevesHost();
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    xml.halfOpenElement("ad");
    xml.optAttribute("id", adId);
    xml.closeEmptyElement();
    return xml;
  }

  private static String eventName(Event e) {
    switch (e) {
      case BANNER_IMPRESSION: return "display";
      case BANNER_CLICK: return "click";
      case VIDEO_START: return "videostart";
      case VIDEO_FIRST_QUARTILE: return "videofirstquartile";
      case VIDEO_MIDPOINT: return "videomidpoint";
      case VIDEO_THIRD_QUARTILE: return "videothirdquartile";
      case VIDEO_COMPLETE: return "videocomplete";
      case VIDEO_CLICK: return "videoclickthru";
      case VIDEO_CLOSE: return "videouserclose";
      // Every current Event constant has a case above, so this branch is reached only if constants
      // are added without a matching case.
      default: return "";
    }
  }

  public enum Event {
    BANNER_IMPRESSION, BANNER_CLICK, VIDEO_START, VIDEO_FIRST_QUARTILE, VIDEO_MIDPOINT, VIDEO_THIRD_QUARTILE, VIDEO_COMPLETE, VIDEO_CLICK, VIDEO_CLOSE
  }

}
