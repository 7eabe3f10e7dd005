package com.elrario.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elrario.sdk.util.WakefulReceiver;

// Started by WakeReceiver under a wake lock, which it releases.
public final class DiscoveryService extends Service {

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      WakefulReceiver.completeWakefulIntent(intent);
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
