// Stand-in for Umeng's analytics SDK (com.umeng.analytics), which no registry here serves: see
// README, "Stand-ins". Page sessions go nowhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
