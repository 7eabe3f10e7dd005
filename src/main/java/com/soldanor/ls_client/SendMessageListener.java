package com.soldanor.ls_client;

/**
 * Receives the outcome of a message sent with
 * {@link LSClient#sendMessage(MessageInfo, SendMessageListener)}.
 */
public interface SendMessageListener {

  /** The Server processed the message. */
  void onProcessed(MessageInfo message, int prog);

  /** The Server refused or discarded the message. */
  void onError(MessageInfo message, int prog, int errorCode, String errorMessage);

  /** The message may not have reached the Server, because of the given cause (null if unknown). */
  void onAbort(MessageInfo message, int prog, Exception cause);
}
