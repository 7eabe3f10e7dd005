package com.soldanor.ls_client.mpn;

/**
 * The result of moving the MPN subscriptions to a new registration ID.
 */
public class MpnRegistrationIdChangeInfo {

  private final int restoredSubscriptions;

  public MpnRegistrationIdChangeInfo(int restoredSubscriptions) {
    this.restoredSubscriptions = restoredSubscriptions;
  }

  public int getRestoredSubscriptions() {
    return restoredSubscriptions;
  }
}
