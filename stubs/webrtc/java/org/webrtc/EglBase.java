// Stand-in for WebRTC's org.webrtc.EglBase (the native library can't load here): an EGL context
// handle with no GL behind it. See README, "Stand-ins".
package org.webrtc;

public abstract class EglBase {
    public static class Context {
    }

    public static final int[] CONFIG_PLAIN = {};

    private Context context = new Context();

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
