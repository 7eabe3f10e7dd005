package com.soldanor.ls_client;

/**
 * Told by a BatchMonitor each time a request joins its batch.
 */
interface BatchListener {

  void onMessageBatched();
}
