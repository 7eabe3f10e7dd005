package com.soldanor.ls_client;

/**
 * Counts the requests of a batch. "Filled" means no batch is open: the batch took all the
 * requests it was opened for, or none was opened. A limit of zero or less means unlimited.
 */
class BatchMonitor {

  private boolean open = false;
  private boolean unlimited = false;
  private int limit = 0;
  private int used = 0;
  private BatchListener listener;

  synchronized void setListener(BatchListener listener) {
    this.listener = listener;
  }

  synchronized boolean isFilled() {
    return !open;
  }

  synchronized boolean isEmpty() {
    return used == 0;
  }

  synchronized boolean isUnlimited() {
    return open && unlimited;
  }

  synchronized void expand(int requests) {
    open = true;
    if (requests <= 0) {
      unlimited = true;
    } else {
      limit += requests;
    }
  }

  void useOne() {
    BatchListener toNotify;
    synchronized (this) {
      used++;
      if (!unlimited && used >= limit) {
        open = false;
      }
      toNotify = listener;
    }
    if (toNotify != null) {
      toNotify.onMessageBatched();
    }
  }

  synchronized void clear() {
    open = false;
    unlimited = false;
    limit = 0;
    used = 0;
  }
}
