package com.soldanor.ls_client;

/**
 * A table or MPN request that can't be made in the current state.
 */
public class SubscrException extends Exception {

  public SubscrException(String message) {
    super(message);
  }
}
