/*
 * Builds the MediaConstraints used for peer connections, offers and answers, and edits SDP text.
 * One edit moves a codec's payload type to the front of an m= line; the other adds a bitrate
 * parameter for a codec. Each constraint getter returns a newly built object, so callers may
 * change it freely. The SDP helpers split on CRLF, edit the line array and rejoin every line with
 * CRLF. MediaSession runs applySdpOptions on each created description before setting it locally.
 */
package tv.tok.conference.janus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.MediaConstraints;
import org.webrtc.SessionDescription;

import tv.tok.TokTvConfig;

public class SessionDescriptionFactory {

    private static final String TAG = TokTvConfig.logTagPrefix + ".TOKSessionDescriptionFactory";

    public static MediaConstraints getOfferConstraints() {
        return SessionDescriptionFactory.getOfferConstraints(false);
    }

    public static MediaConstraints getVideoOnlyConstraints() {
        return SessionDescriptionFactory.getVideoOnlyConstraints(false);
    }

    public static MediaConstraints getAudioOnlyConstraints() {
        return SessionDescriptionFactory.getAudioOnlyConstraints(false);
    }

    /**
     * IceRestart is optional and added only on request; receiving audio and video are always
     * mandatory.
     */
    public static MediaConstraints getOfferConstraints(boolean ice_restart) {
        MediaConstraints cns = new MediaConstraints();
        if (ice_restart) cns.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        SessionDescriptionFactory.addOfferReceiveOptions(cns);
        return cns;
    }

    /**
     * Requests video reception only, with IceRestart added when ice_restart is true.
     */
    public static MediaConstraints getVideoOnlyConstraints(boolean ice_restart) {
        MediaConstraints cns = new MediaConstraints();
        if (ice_restart) cns.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return cns;
    }

    public static MediaConstraints getAudioOnlyConstraints(boolean ice_restart) {
        MediaConstraints cns = new MediaConstraints();
        if (ice_restart) cns.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return cns;
    }

    public static MediaConstraints getVideoQualityConstraints() {
        MediaConstraints cns = new MediaConstraints();
        cns.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", Integer.toString(160)));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(480)));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", Integer.toString(120)));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(360)));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(15)));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(30)));
        return cns;
    }

    public static MediaConstraints getEmptyConstraints() {
        return new MediaConstraints();
    }

    /**
     * Combines mandatory audio and video reception with optional SCTP data channel and DTLS-SRTP
     * key agreement entries; used for every createPeerConnection call.
     */
    public static MediaConstraints getPeerConstraints() {
        MediaConstraints cns = new MediaConstraints();
        SessionDescriptionFactory.addOfferReceiveOptions(cns);
        SessionDescriptionFactory.addDataChannelOptions(cns);
        return cns;
    }

    /**
     * Mutates the given constraints and returns the same object.
     */
    private static MediaConstraints addOfferReceiveOptions(MediaConstraints cns) {
        cns.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        cns.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        return cns;
    }

    private static MediaConstraints addDataChannelOptions(MediaConstraints cns) {
        cns.optional.add(new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));
        cns.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return cns;
    }

    /**
     * The codec text is placed into a regular expression unchanged, so characters such as a dot or
     * plus act as regex syntax. Because matches() must cover the whole line, codec has to match
     * everything after the payload type, such as VP8/90000. Without a matching m= line or rtpmap,
     * sdp is returned unchanged.
     */
    public static String preferCodec(String sdp, String codec, boolean isAudio) {
        final String[] lines = sdp.split("\r\n");
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        int mLineIndex2 = -1;
        int i;
        // Stops as soon as both the m= line and a payload type are known. The rtpmap is searched
        // over all lines, not only the chosen media section, and a later match overwrites an
        // earlier one until the m= line is found.
        for (i = 0; (i < lines.length) && (mLineIndex2 == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex2 = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex2 == -1) {
            TokTvConfig.logDebug(TAG, "" + mediaDescription + " line, so can't prefer " + codec );
            return sdp;
        }
        if (codecRtpMap == null) {
            TokTvConfig.logDebug(TAG, "No rtpmap for " + codec );
            return sdp;
        }
        TokTvConfig.logDebug(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex2] );
        final String[] origLineParts = lines[mLineIndex2].split(" ");
        // Needs more than three fields, that is media, port, protocol and at least one format.
        if (origLineParts.length > 3) {
            final StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            // Worked example: for m=video 9 UDP/TLS/RTP/SAVPF 100 101 with the codec at 101, the
            // line becomes m=video 9 UDP/TLS/RTP/SAVPF 101 100, and the old 101 entry is skipped.
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex2] = newMLine.toString();
            TokTvConfig.logDebug(TAG, "Change media description: " + lines[mLineIndex2] );
        } else {
            TokTvConfig.logDebug(TAG, "Wrong SDP media description format: " + lines[mLineIndex2] );
        }
        // Every line, the last included, is followed by CRLF, so the output ends with CRLF even
        // when the input did not.
        final StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    /**
     * Finds the first rtpmap for codec anywhere in the SDP. Video uses bitrate as given for
     * x-google-start-bitrate; audio multiplies it by 1000 for maxaveragebitrate. Returns the input
     * unchanged if no rtpmap matches.
     */
    public static String setCodecBitrate(String codec, boolean isVideo, String sdpDescription, int bitrate) {

        final String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "";
        Pattern codecPattern = Pattern.compile(regex);
        // Only the first matching line counts, and its index marks where a new line may be
        // inserted.
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                mLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            TokTvConfig.logDebug(TAG, "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        TokTvConfig.logDebug(TAG, "Found " + codec + " rtpmap " + codecRtpMap + "" + lines[mLineIndex]);

        // With matches(), this finds only a line consisting exactly of the payload type text, for
        // example 100.
        Pattern mediaPattern = Pattern.compile("" + codecRtpMap + "");
        boolean replaced = false;
        for (int i = 0; i < lines.length; i++) {
            Matcher mediaMatcher = mediaPattern.matcher(lines[i]);
            if (mediaMatcher.matches()) {
                TokTvConfig.logDebug(TAG, "Found " + codec + " " + lines[i]);
                if (isVideo) {
                    lines[i] = lines[i] + "; x-google-start-bitrate=" + bitrate;
                } else {
                    // Example: bitrate 32 gives maxaveragebitrate=32000; values above 2147483
                    // overflow int and wrap.
                    lines[i] = lines[i] + "; maxaveragebitrate=" + bitrate * 1000;
                }
                TokTvConfig.logDebug(TAG, "Update remote SDP line: " + lines[i]);
                replaced = true;
                break;
            }
        }
        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a line for given rtpmap post.
            if (!replaced) {
                // When no line was extended, a new line is inserted right after the codec's rtpmap
                // line, for example 100 x-google-start-bitrate=500.
                if (i == mLineIndex) {
                    String bLine = "";
                    if (isVideo) {
                        bLine = "" + codecRtpMap + " x-google-start-bitrate=" + bitrate;
                    } else {
                        bLine = "" + codecRtpMap + " maxaveragebitrate=" + bitrate * 1000;
                    }
                    TokTvConfig.logDebug(TAG, "Add remote SDP line: " + bLine);
                    newSdpDescription.append(bLine).append("\r\n");
                }
            }
        }
        return newSdpDescription.toString();
    }

    private static String normalizeSdp(String sdp) {
        return sdp.replace("", "");
    }

    /**
     * Ignores category and returns sdpMod as given.
     */
    private static String passThrough(String category, String sdpMod) {
        return sdpMod;
    }

    private static String normalizeSdpBody(String sdpMod) {
        final String category = "";
        return SessionDescriptionFactory.passThrough(category, sdpMod);
    }

    private static String normalizeSdpHeader(String sdpMod) {
        final String category = "";
        return SessionDescriptionFactory.passThrough(category, sdpMod);
    }

    /**
     * This runs before sending sdp description.
     * The given description is returned unchanged.
     */
    public static SessionDescription applySdpOptions(SessionDescription sdp, int mod1, int mod2, int mod3, int mod4) {
        String mSdpMod;

        // mod1 decides whether the text passes through normalizeSdp, and mod2 whether the body or
        // the header pass runs; the results are not used and the argument object is what is
        // returned.
        if (mod1 == 0) {
            mSdpMod = sdp.description;
        } else {
            mSdpMod = SessionDescriptionFactory.normalizeSdp(sdp.description);
        }
        // Modify sdp parts (body or header) according to parameters
        if (mod2 == 0) {
            SessionDescriptionFactory.normalizeSdpBody(mSdpMod);
        } else {
            SessionDescriptionFactory.normalizeSdpHeader(mSdpMod);
        }

        return sdp;
    }

}
