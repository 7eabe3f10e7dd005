package com.soldanor.ls_client;

/**
 * Exception occurring when the LS Server does not accept a request.
 */
public class PushUserException extends Exception {
  
  /**
   * The server's error code, kept apart from the message text.
   */
  private int code;
  
  public PushUserException(int serverCode, String serverMsg) {
    super(serverMsg);
    code = serverCode;
  }
  
  public int getErrorCode() {
    return code;
  }
}
