package com.soldanor.ls_client;

/**
 * The Server ended the session, with a cause code or none (0).
 */
class PushEndException extends Exception {

  private final int endCause;

  PushEndException() {
    this(0);
  }

  PushEndException(int endCause) {
    super("Session ended by the Server, cause " + endCause);
    this.endCause = endCause;
  }

  int getEndCause() {
    return endCause;
  }
}
