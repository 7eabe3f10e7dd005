package com.elrario.sdk;

import android.content.Context;
import android.content.Intent;

import com.elrario.sdk.util.WakefulReceiver;

public final class WakeReceiver extends WakefulReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    startWakefulService(context, new Intent(context, DiscoveryService.class));
  }
}
