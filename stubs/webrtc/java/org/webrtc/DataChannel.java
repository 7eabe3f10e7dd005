// Stand-in for WebRTC's org.webrtc.DataChannel (the native library can't load here): a type only,
// no data channel is ever opened. See README, "Stand-ins".
package org.webrtc;

public class DataChannel {
}
