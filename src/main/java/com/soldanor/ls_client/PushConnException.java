package com.soldanor.ls_client;

/**
 * A network error while talking to the Server.
 */
public class PushConnException extends Exception {

  public PushConnException(String message) {
    super(message);
  }

  public PushConnException(Throwable cause) {
    super(cause);
  }

  public PushConnException(String message, Throwable cause) {
    super(message, cause);
  }
}
