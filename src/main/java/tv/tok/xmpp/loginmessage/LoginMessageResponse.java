/*
 * Carries the parsed login message reply: a decoded message, analytics dimensions, and config,
 * audio and group photo settings. LoginMessageProvider creates it through the package-private
 * constructor and fills the fields directly; callers read them through the getters. A field stays
 * null when its section is missing from the reply.
 */
package tv.tok.xmpp.loginmessage;

import org.jivesoftware.smack.packet.IQ;

public class LoginMessageResponse extends IQ {
  String message;
  Dimension[] dimensions;
  AudioSettings audio;
  GroupPhotoSettings groupPhoto;
  ConfigSettings config;

  LoginMessageResponse() {
    super("query", "toktv:protocol:login#message");
  }

  public String getMessage() {
    return message;
  }

  public Dimension[] getDimensions() {
    return dimensions;
  }

  public AudioSettings getAudio() {
    return audio;
  }

  public GroupPhotoSettings getGroupPhoto() {
    return groupPhoto;
  }

  public ConfigSettings getConfig() {
    return config;
  }

  @Override
  protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    // Writes only the closing bracket of query, so serializing this object sends an empty query
    // and none of the parsed content.
    xml.rightAngleBracket();
    return xml;
  }

  /**
   * One analytics pair; the provider stores a dimension only when both its index and its value are
   * non-empty.
   */
  public static class Dimension {
    String index;
    String value;

    public String getIndex() {
      return index;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Trimmed audio attributes, each null when it is absent or blank in the reply.
   */
  public static class AudioSettings {
    String codec;
    String quality;
    String audioPerPacket;
    String threshold;

    public String getCodec() {
      return codec;
    }

    public String getQuality() {
      return quality;
    }

    public String getThreshold() {
      return threshold;
    }
  }

  /**
   * The boolean defaults are set by the provider: preview and previewSound are true unless the
   * reply says "false", and previewVibrate is false unless it says "true".
   */
  public static class GroupPhotoSettings {
    String backgroundUrl;
    boolean preview;
    boolean previewSound;
    String previewSoundUrl;
    boolean previewVibrate;

    public String getBackgroundUrl() {
      return backgroundUrl;
    }

    public boolean getPreview() {
      return preview;
    }

    public boolean getPreviewSound() {
      return previewSound;
    }

    public String getPreviewSoundUrl() {
      return previewSoundUrl;
    }

    public boolean getPreviewVibrate() {
      return previewVibrate;
    }
  }

  /**
   * acrEnabled, notificationsEnabled and groupchatEnabled stay false unless the reply sets their
   * value to "on"; each URL is null when absent or blank.
   */
  public static class ConfigSettings {
    boolean acrEnabled;
    String acrServerUrl;
    String userSearchServerUrl;
    String geolocationServerUrl;
    boolean notificationsEnabled = false;
    boolean groupchatEnabled = false;

    public boolean getAcrEnabled() {
      return acrEnabled;
    }

    public String getAcrServerUrl() {
      return acrServerUrl;
    }

    public String getUserSearchServerUrl() {
      return userSearchServerUrl;
    }

    public String getGeolocationServerUrl() {
      return geolocationServerUrl;
    }

    public boolean getNotificationsEnabled() {
      return notificationsEnabled;
    }

    public boolean getGroupchatEnabled() {
      return groupchatEnabled;
    }
  }
}
