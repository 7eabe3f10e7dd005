package com.soldanor.ls_client;

/**
 * Constraints requested for subscribed tables.
 */
public class SubscriptionConstraints {

  /** The maximum update frequency in updates per second; null leaves it as it is. */
  public Double maxFrequency;
}
