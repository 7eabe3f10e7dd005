// Stand-in for WebRTC's org.webrtc.SessionDescription (the native library can't load here):
// an SDP text with its type. See README, "Stand-ins".
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    @Override
    public String toString() {
        return type + ": " + description;
    }
}
