package com.google.android.gms.common;

/**
 * Stand-in for Google Play Services (not served): the result codes its callers compare with.
 */
public class ConnectionResult {

  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
}
