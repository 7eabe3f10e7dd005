package com.soldanor.ls_client.mpn;

/**
 * The state of an MPN subscription: active, or triggered (its trigger expression held).
 */
public enum MpnSubscriptionStatus {
  Active,
  Triggered
}
