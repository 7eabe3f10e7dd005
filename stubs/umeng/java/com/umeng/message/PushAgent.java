// Stand-in for Umeng's push SDK (com.umeng.message), which no registry here serves: see README,
// "Stand-ins". There is no push service behind it, so it answers like a device that never
// registered: an empty registration id, a failed registration, and no messages.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;
    private UHandler messageHandler;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null)
            instance = new PushAgent();
        return instance;
    }

    public void setMessageHandler(UHandler handler) {
        messageHandler = handler;
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onFailure("-1", "no push service on this device");
    }

    public void onAppStart() {
    }

    public String getRegistrationId() {
        return "";
    }
}
