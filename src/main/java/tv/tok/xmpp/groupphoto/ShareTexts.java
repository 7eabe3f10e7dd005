/*
 * Stores one default share text and optional per-platform overrides; getText picks the override
 * for a platform or falls back to the default.
 */
package tv.tok.xmpp.groupphoto;

import java.util.HashMap;
import java.util.Map;

import tv.tok.util.StringUtils;

/**
 * A POJO for storing the share text of each social media platform.
 */
public class ShareTexts {
    String text;
    final Map<Platform, String> platformTexts = new HashMap<>();

    public String getDefaultText() {
        return StringUtils.nullToEmpty(text);
    }

    /**
     * Never returns null: a null platform, or one with no stored text, gives the default, which is
     * empty when unset.
     */
    public String getText(Platform platform) {
        String result;
        if (platform == null) {
            result = getDefaultText();
        } else {
            String t = platformTexts.get(platform);
            if (t != null) {
                result = StringUtils.nullToEmpty(t);
            } else {
                result = getDefaultText();
            }
        }
        return result;
    }

    public enum Platform {
        FACEBOOK, TWITTER, INSTAGRAM, WECHAT
    }
}
