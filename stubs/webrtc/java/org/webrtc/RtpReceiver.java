// Stand-in for WebRTC's org.webrtc.RtpReceiver (the native library can't load here): a type only.
// See README, "Stand-ins".
package org.webrtc;

public class RtpReceiver {
}
