package com.soldanor.ls_client;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: records the events of a connection and of its tables, one string each.
 */
class Events implements ConnectionListener, HandyTableListener, SendMessageListener {

  final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
  private final String[] fields;

  Events(String... fields) {
    this.fields = fields;
  }

  /** Waits for the next event that starts with prefix, skipping others. */
  String next(String prefix) throws InterruptedException {
    while (true) {
      String event = queue.poll(10, TimeUnit.SECONDS);
      assertNotNull("no event " + prefix, event);
      if (event.startsWith(prefix)) {
        return event;
      }
    }
  }

  public void onConnectionEstablished() {
    queue.add("established");
  }

  public void onSessionStarted(boolean isPolling) {
    queue.add("started polling=" + isPolling);
  }

  public void onNewBytes(long bytes) {
  }

  public void onDataError(PushServerException e) {
    queue.add("dataError " + e.getErrorCode());
  }

  public void onActivityWarning(boolean warningOn) {
  }

  public void onEnd(int cause) {
    queue.add("end " + cause);
  }

  public void onFailure(PushServerException e) {
    queue.add("failure " + e.getErrorCode());
  }

  public void onFailure(PushConnException e) {
    queue.add("failure " + e);
  }

  public void onClose() {
    queue.add("close");
  }

  public void onUpdate(int itemPos, String itemName, UpdateInfo update) {
    StringBuilder sb = new StringBuilder("update " + itemPos + " " + itemName);
    for (String field : fields) {
      sb.append(' ').append(update.getNewValue(field));
    }
    queue.add(sb.toString());
  }

  public void onSnapshotEnd(int itemPos, String itemName) {
    queue.add("eos " + itemPos + " " + itemName);
  }

  public void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates) {
    queue.add("lost " + itemPos + " " + lostUpdates);
  }

  public void onUnsubscr(int itemPos, String itemName) {
    queue.add("unsubscr " + itemPos + " " + itemName);
  }

  public void onUnsubscrAll() {
    queue.add("unsubscrAll");
  }

  public void onProcessed(MessageInfo message, int prog) {
    queue.add("processed " + message.getMessage() + " " + prog);
  }

  public void onError(MessageInfo message, int prog, int errorCode, String errorMessage) {
    queue.add("msgError " + prog + " " + errorCode);
  }

  public void onAbort(MessageInfo message, int prog, Exception cause) {
    queue.add("abort " + prog);
  }
}
