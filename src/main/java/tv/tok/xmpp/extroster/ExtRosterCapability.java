/*
 * Lists roster capability flags and converts them to and from the dotted wire names, such as
 * chat.ptt or talk.webrtc, used in extroster capability elements. decode and encode are inverses
 * for the eight constants that have a case in both switches. BOT has no case in either switch, so
 * decode never yields it and encode(BOT) returns null.
 */
package tv.tok.xmpp.extroster;

import tv.tok.util.StringUtils;

public enum ExtRosterCapability {
    CHAT,
    CHAT_PTT,
    CHAT_SOUNDS,
    CHAT_PICTURES,
    TALK,
    TALK_WEBRTC,
    TALK_S2V,
    BOT,
    PERMANENT;

    /**
     * Returns null for an empty name or any unlisted name. Matching is exact and case-sensitive,
     * so Chat or a padded " chat" yields null, and the parser trims before calling.
     */
    public static ExtRosterCapability decode(String source) {
        ExtRosterCapability result = null;

        if (!StringUtils.isEmpty(source)) {
            switch (source) {
                case "chat":
                    result = CHAT;
                    break;
                case "chat.ptt":
                    result = CHAT_PTT;
                    break;
                case "chat.pictures":
                    result = CHAT_PICTURES;
                    break;
                case "chat.sounds":
                    result = CHAT_SOUNDS;
                    break;
                case "talk":
                    result = TALK;
                    break;
                case "talk.webrtc":
                    result = TALK_WEBRTC;
                    break;
                case "talk.s2v":
                    result = TALK_S2V;
                    break;
                case "permanent":
                    result = PERMANENT;
                    break;
            }
        }

        return result;
    }

    /**
     * Returns null for a null capability or for one without a case here, and
     * ExtRosterUser.buildXml skips such values when writing.
     */
    public static String encode(ExtRosterCapability capability) {
        String result = null;

        if (capability != null) {
            switch (capability) {
                case CHAT:
                    result = "chat";
                    break;
                case CHAT_PTT:
                    result = "chat.ptt";
                    break;
                case CHAT_PICTURES:
                    result = "chat.pictures";
                    break;
                case CHAT_SOUNDS:
                    result = "chat.sounds";
                    break;
                case TALK:
                    result = "talk";
                    break;
                case TALK_WEBRTC:
                    result = "talk.webrtc";
                    break;
                case TALK_S2V:
                    result = "talk.s2v";
                    break;
                case PERMANENT:
                    result = "permanent";
                    break;
            }
        }

        return result;
    }
}
