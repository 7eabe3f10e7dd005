package com.soldanor.ls_client;

/**
 * A ConnectionListener that is also told the control link the Server gave to the session.
 */
public interface ExtendedConnectionListener extends ConnectionListener {

  void onSessionStarted(boolean isPolling, String controlLink);
}
