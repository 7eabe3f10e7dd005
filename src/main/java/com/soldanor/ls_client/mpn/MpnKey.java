package com.soldanor.ls_client.mpn;

/**
 * The Server's ID of an MPN subscription.
 */
public class MpnKey {

  private final String subscriptionId;

  public MpnKey(String subscriptionId) {
    this.subscriptionId = subscriptionId;
  }

  public String getSubscriptionId() {
    return subscriptionId;
  }

  public boolean equals(Object o) {
    return o instanceof MpnKey && String.valueOf(subscriptionId).equals(String.valueOf(((MpnKey) o).subscriptionId));
  }

  public int hashCode() {
    return subscriptionId == null ? 0 : subscriptionId.hashCode();
  }

  public String toString() {
    return subscriptionId;
  }
}
