package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LSClient's jobs against the push stand-in.
 */
public class LSClientTest {

  private final LSClient client = new LSClient();

  @BeforeClass
  public static void standIn() throws Exception {
    PushStandIn.ensureRunning();
  }

  @After
  public void close() {
    client.closeConnection();
  }

  /** Opens a session; a small content length makes the stand-in end each stream early, so the client rebinds. */
  private Events open(boolean polling, long contentLength, String... fields) throws Exception {
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = PushStandIn.URL + "/";
    info.adapter = "SOLDANOR";
    info.isPolling = polling;
    info.pollingIdleMillis = 300;
    info.contentLength = contentLength;
    Events events = new Events(fields);
    client.openConnection(info, events);
    assertEquals("started polling=" + polling, events.next("started"));
    return events;
  }

  @Test
  public void streamsSnapshotsAndPublishedRows() throws Exception {
    PushStandIn.publish("{\"item\":\"ls_rows\",\"command\":\"ADD\",\"row\":{\"key\":\"a\",\"v\":\"1|\\\\\"}}");
    PushStandIn.publish("{\"item\":\"ls_row\",\"row\":{\"v\":\"m\",\"w\":\"x\"}}");
    Events events = open(false, 40, "key", "command", "v", "w");
    client.subscribeTable(new ExtendedTableInfo(new String[]{"ls_rows"}, "COMMAND",
        new String[]{"key", "command", "v"}, true), events, true);
    assertEquals("update 1 ls_rows a ADD 1|\\ null", events.next("update"));
    assertEquals("eos 1 ls_rows", events.next("eos"));
    SubscribedTableKey[] keys = client.subscribeItems(new ExtendedTableInfo(new String[]{"none", "ls_row"}, "MERGE",
        new String[]{"v", "w"}, true), events);
    assertEquals(2, keys.length);
    assertEquals("update 2 ls_row null null m x", events.next("update"));

    PushStandIn.publish("{\"item\":\"ls_rows\",\"command\":\"UPDATE\",\"row\":{\"key\":\"a\",\"v\":\"$2\"}}");
    assertEquals("update 1 ls_rows a UPDATE $2 null", events.next("update"));
    PushStandIn.publish("{\"item\":\"ls_row\",\"row\":{\"w\":\"\u4e2d\"}}");
    assertEquals("update 2 ls_row null null m \u4e2d", events.next("update"));

    client.closeConnection();
    assertEquals("unsubscr 1 ls_rows", events.next("unsubscr"));
    events.next("close");
  }

  @Test
  public void pollsWhenAskedTo() throws Exception {
    PushStandIn.publish("{\"item\":\"ls_poll\",\"row\":{\"v\":\"1\"}}");
    Events events = open(true, 0, "v");
    client.subscribeTable(new SimpleTableInfo("ls_poll", "MERGE", "v", true), events, false);
    assertEquals("update 1 ls_poll 1", events.next("update"));
    PushStandIn.publish("{\"item\":\"ls_poll\",\"row\":{\"v\":\"2\"}}");
    assertEquals("update 1 ls_poll 2", events.next("update"));
  }

  @Test
  public void fallsBackToPollingWhenStreamingDoesNotAnswerInTime() throws Exception {
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = PushStandIn.URL;
    info.adapter = "BUFFERED";
    info.streamingTimeoutMillis = 500;
    PushStandIn.publish("{\"item\":\"ls_sense\",\"row\":{\"v\":\"1\"}}");
    info.pollingIdleMillis = 300;
    Events events = new Events("v");
    client.openConnection(info, events);
    assertEquals("started polling=true", events.next("started"));
    client.subscribeTable(new SimpleTableInfo("ls_sense", "MERGE", "v", true), events, false);
    events.next("update 1 ls_sense");
  }

  @Test
  public void sendsMessagesWithTheirOutcome() throws Exception {
    Events events = open(false, 0);
    client.sendMessage("hello");
    assertEquals(1, client.sendMessage(new MessageInfo("first", "SEQ"), events));
    assertEquals(2, client.sendMessage(new MessageInfo("second", "SEQ", 500), events));
    assertEquals("processed first 1", events.next("processed"));
    assertEquals("processed second 2", events.next("processed"));
  }

  @Test
  public void batchesConstrainsAndUnsubscribes() throws Exception {
    PushStandIn.publish("{\"item\":\"ls_batch\",\"row\":{\"v\":\"b\"}}");
    final Events events = open(false, 0, "v");
    client.batchRequests(2);
    final SubscribedTableKey[] keys = new SubscribedTableKey[2];
    Thread other = new Thread() {
      public void run() {
        try {
          keys[1] = client.subscribeTable(new SimpleTableInfo("ls_batch", "MERGE", "v", true), events, false);
        } catch (Exception e) {
          events.queue.add("error " + e);
        }
      }
    };
    other.start();
    keys[0] = client.subscribeTable(new SimpleTableInfo("ls_batch", "MERGE", "v", true), events, false);
    other.join(10000);
    assertEquals("update 1 ls_batch b", events.next("update"));
    assertEquals("update 1 ls_batch b", events.next("update"));

    SubscriptionConstraints frequency = new SubscriptionConstraints();
    frequency.maxFrequency = 2.0;
    client.changeSubscription(keys[0], frequency);
    ConnectionConstraints bandwidth = new ConnectionConstraints();
    bandwidth.maxBandwidth = 40.0;
    client.changeConstraints(bandwidth);

    client.unsubscribeTables(keys);
    events.next("unsubscr 1");
    events.next("unsubscr 1");
    try {
      client.unsubscribeTable(keys[0]);
      fail("unsubscribed twice");
    } catch (SubscrException e) {
      assertEquals("Table not found", e.getMessage());
    }
    PushStandIn.publish("{\"item\":\"ls_batch\",\"row\":{\"v\":\"c\"}}");
    client.sendMessage(new MessageInfo("after", "SEQ"), events);
    assertEquals("processed after 1", events.next("processed"));
    assertTrue(events.queue.toString(), !events.queue.toString().contains("update"));
  }
}
