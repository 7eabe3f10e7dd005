package com.soldanor.ls_client;

/**
 * Receives the events of a connection opened with
 * {@link LSClient#openConnection(ConnectionInfo, ConnectionListener)}.
 */
public interface ConnectionListener {

  void onConnectionEstablished();

  void onSessionStarted(boolean isPolling);

  void onNewBytes(long bytes);

  void onDataError(PushServerException e);

  void onActivityWarning(boolean warningOn);

  void onEnd(int cause);

  void onFailure(PushServerException e);

  void onFailure(PushConnException e);

  void onClose();
}
