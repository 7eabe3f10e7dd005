package com.soldanor.ls_client;

import java.util.Map;

/**
 * Sends control or message requests, one by one or gathered in the open batch.
 */
class BatchManager {

  /** The Server's limit on a request's length (its RequestLimit); 0 means none. */
  private int limit = 0;
  private BatchingHttpProvider batch = null;

  synchronized void setLimit(int limit) {
    this.limit = limit;
  }

  synchronized void startBatch(String url) {
    if (batch == null) {
      batch = new BatchingHttpProvider(url);
    }
  }

  void closeBatch() {
    BatchingHttpProvider toSend;
    synchronized (this) {
      toSend = batch;
      batch = null;
    }
    if (toSend != null) {
      toSend.send();
    }
  }

  void abortBatch() {
    BatchingHttpProvider toAbort;
    synchronized (this) {
      toAbort = batch;
      batch = null;
    }
    if (toAbort != null) {
      toAbort.abort(new PushConnException("Session closed"));
    }
  }

  MyLineReader getNotBatchedAnswer(String url, Map<String, String> params) throws PushConnException {
    return new MyLineReader(new HttpProvider(url).doPost(params, false), 1024);
  }

  /**
   * Adds the request to the open batch, if one is open for this address and the monitor still
   * counts requests; else sends it at once. A batch is sent when its monitor is filled, or before
   * the request that would take it past the Server's limit.
   */
  MyLineReader getAnswer(String url, Map<String, String> params, BatchMonitor monitor) throws PushConnException {
    MyLineReader reader = null;
    BatchingHttpProvider full = null;
    synchronized (this) {
      if (batch != null && batch.getUrl().equals(url) && !monitor.isFilled()) {
        if (limit > 0 && !batch.isEmpty() && batch.lengthWith(params) > limit) {
          full = batch;
          batch = new BatchingHttpProvider(url);
        }
        reader = batch.add(params);
      }
    }
    if (full != null) {
      full.send();
    }
    if (reader == null) {
      return getNotBatchedAnswer(url, params);
    }
    monitor.useOne();
    if (monitor.isFilled()) {
      closeBatch();
    }
    return reader;
  }
}
