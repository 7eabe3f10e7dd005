package com.soldanor.ls_client;

/**
 * The session was closed while a request was in progress.
 */
class PhaseException extends Exception {

  PhaseException() {
    super("Session closed");
  }
}
