// Stand-in for WebRTC's org.webrtc.GlRectDrawer (the native library can't load here): draws
// nothing. See README, "Stand-ins".
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
}
