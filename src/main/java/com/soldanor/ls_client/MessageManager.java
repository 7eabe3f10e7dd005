package com.soldanor.ls_client;

/**
 * A sequenced message on its way: its progressive number once enqueued, then its outcome (a MSG
 * answer from the Server, or an abort), which is told to the listener once.
 */
class MessageManager {

  private final MessageInfo info;
  private final SendMessageListener listener;
  private int prog;
  private boolean hasOutcome = false;
  private ServerUpdateEvent outcome;
  private Exception abortCause;

  MessageManager(MessageInfo info, SendMessageListener listener) {
    this.info = info;
    this.listener = listener;
  }

  String getSequence() {
    return info.getSequence();
  }

  String getMessage() {
    return info.getMessage();
  }

  int getDelayTimeout() {
    return info.getDelayTimeout();
  }

  synchronized int getProg() {
    return prog;
  }

  synchronized void enqueued(int prog) {
    this.prog = prog;
  }

  synchronized boolean hasOutcome() {
    return hasOutcome;
  }

  /** False if the message already had an outcome. */
  synchronized boolean setAbort(Exception cause) {
    if (hasOutcome) {
      return false;
    }
    hasOutcome = true;
    abortCause = cause;
    return true;
  }

  /** False if the message already had an outcome. */
  synchronized boolean setOutcome(ServerUpdateEvent event) {
    if (hasOutcome) {
      return false;
    }
    hasOutcome = true;
    outcome = event;
    return true;
  }

  void notifyListener() throws PushServerException {
    ServerUpdateEvent event;
    Exception cause;
    synchronized (this) {
      if (!hasOutcome) {
        throw new PushServerException(PushServerException.MESSAGE_ERROR);
      }
      event = outcome;
      cause = abortCause;
    }
    if (listener == null) {
      return;
    }
    if (event == null) {
      listener.onAbort(info, prog, cause);
    } else if (event.getErrorCode() == 0) {
      listener.onProcessed(info, prog);
    } else {
      listener.onError(info, prog, event.getErrorCode(), event.getErrorMessage());
    }
  }

  public String toString() {
    return "message " + prog + " " + info;
  }
}
