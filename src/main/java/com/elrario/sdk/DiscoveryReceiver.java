package com.elrario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elrario.sdk.util.SessionNotifier;

// The app's receiver of the SDK's session broadcasts: it hands each one of its own app to the callbacks.
public abstract class DiscoveryReceiver extends BroadcastReceiver implements DiscoveryCallback {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (SessionNotifier.isSameApp(context, intent)) {
      SessionNotifier.dispatch(intent, this);
    }
  }
}
