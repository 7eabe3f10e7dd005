package com.soldanor.ls_client.mpn;

/**
 * The registration for mobile push notifications could not start; the code, if any, is the one
 * Google Play Services gave.
 */
public class MpnRegistrationException extends Exception {

  private final int errorCode;

  public MpnRegistrationException(String message) {
    this(message, 0);
  }

  public MpnRegistrationException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
