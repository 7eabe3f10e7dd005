package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play Services (not served): they count as available on any device with a
 * context.
 */
public class GooglePlayServicesUtil {

  public static int isGooglePlayServicesAvailable(Context context) {
    return context != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
  }
}
