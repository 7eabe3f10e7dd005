/*
 * Carries the sounds parsed by SoundCarouselProvider and can serialize them again as empty sound
 * elements, one per entry, inside query. The array and each Sound's fields are package-private, so
 * only this package sets them, and getSounds hands back the stored array.
 */
package tv.tok.xmpp.soundcarousel;

import org.jivesoftware.smack.packet.IQ;

/**
 * This class represents the sound carousel result returned from {@link SoundCarouselRequest}
 */
public class SoundCarouselResult extends IQ {
  SoundCarouselResult() {
    super("query", "toktv:protocol:soundcarousel");
  }

  @Override
  protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
          IQ.IQChildElementXmlStringBuilder xml) {
    xml.rightAngleBracket();
    // sounds is null until the provider sets it; then only the empty query is written.
    if (this.sounds != null) {
      Sound[] soundArray = this.sounds;
      int count = soundArray.length;
      for (int i = 0; i < count; i++) {
        Sound sound = soundArray[i];
        xml.halfOpenElement("sound");
        // optAttribute leaves out any attribute whose value is null.
        xml.optAttribute("name", sound.name);
        xml.optAttribute("author", sound.author);
        xml.optAttribute("soundUrl", sound.soundUrl);
        xml.optAttribute("iconUrl", sound.iconUrl);
        xml.closeEmptyElement();
      }
    }
    return xml;
  }

  Sound[] sounds;

  public Sound[] getSounds() {
    return this.sounds;
  }

  /**
   * One entry per sound element; any of the four fields may be null when the attribute was missing
   * or blank.
   */
  public static class Sound {

    String name;
    String author;
    String soundUrl;
    String iconUrl;

    public String getName() {
      return this.name;
    }

    public String getAuthor() {
      return this.author;
    }

    public String getSoundUrl() {
      return this.soundUrl;
    }

    public String getIconUrl() {
      return this.iconUrl;
    }
  }
}
