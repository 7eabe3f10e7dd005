// Stand-in for Umeng's push SDK (see PushAgent): the handler of a received message.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface UHandler {
    void handleMessage(Context context, UMessage message);
}
