package com.soldanor.ls_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

/**
 * The rules by which the client reads the Server's lines.
 */
public class ProtocolTest {

  private final PushServerTranslator translator = translator();

  private static PushServerTranslator translator() {
    ConnectionInfo info = new ConnectionInfo();
    info.pushServerUrl = "http://127.0.0.1:8089//";
    try {
      return new PushServerTranslator(info);
    } catch (PushConnException e) {
      throw new AssertionError(e);
    }
  }

  private static MyLineReader lines(String text) {
    return new MyLineReader(new StringReader(text), 64);
  }

  @Test
  public void decodesUpdateValues() throws Exception {
    ServerUpdateEvent event = translator.parsePushData("3,2|a||$|#|#x|$$y|\\u4e2d\\u007c");
    assertEquals(Integer.valueOf(3), event.getTableCode());
    assertEquals(Integer.valueOf(2), event.getItemCode());
    assertEquals("a", event.getValue(0));
    assertTrue(event.getValue(1) == ServerUpdateEvent.UNCHANGED);
    assertEquals("", event.getValue(2));
    assertNull(event.getValue(3));
    assertEquals("x", event.getValue(4));
    assertEquals("$y", event.getValue(5));
    assertEquals("\u4e2d|", event.getValue(6));
    assertTrue(translator.parsePushData("3,2,EOS").isEOS());
    assertEquals(5, translator.parsePushData("3,2,OV5").getOverflow());
  }

  @Test
  public void refusesBadLines() throws Exception {
    for (String line : new String[]{"3,2|a\\nb", "3,2|\\u12", "3,2,XX", "32", "MSG,S,1,ERR,39", "3,2,OVx"}) {
      try {
        translator.parsePushData(line);
        fail("accepted " + line);
      } catch (PushServerException e) {
        assertEquals(line, PushServerException.SYNTAX_ERROR, e.getErrorCode());
      }
    }
  }

  @Test
  public void readsMessageOutcomes() throws Exception {
    ServerUpdateEvent done = translator.parsePushData("MSG,SEQ,4,DONE");
    assertEquals("SEQ", done.getMessageSequence());
    assertEquals(4, done.getMessageProg());
    ServerUpdateEvent error = translator.parsePushData("MSG,SEQ,5,ERR,39,2,more");
    assertEquals(39, error.getErrorCode());
    assertEquals("2,more", error.getErrorMessage());
  }

  @Test
  public void readsAnswersAndErrors() throws Exception {
    assertEquals("MPN1", translator.checkAnswer(lines("SubscriptionId:MPN1\r\n")));
    try {
      translator.checkAnswer(lines("ERROR\r\n21\r\nBad item\r\n"));
      fail();
    } catch (PushUserException e) {
      assertEquals(21, e.getErrorCode());
    }
    String[][] cases = {{"SYNC ERROR\r\n", "8"}, {"ERROR\r\nx\r\n", "5"}, {"", "6"}, {"HELLO\r\n", "5"}};
    for (String[] c : cases) {
      try {
        translator.checkAnswer(lines(c[0]));
        fail(c[0]);
      } catch (PushServerException e) {
        assertEquals(c[0], Integer.parseInt(c[1]), e.getErrorCode());
      }
    }
    try {
      translator.checkAnswer(lines("END\r\n41\r\n"));
      fail();
    } catch (PushEndException e) {
      assertEquals(41, e.getEndCause());
    }
  }

  @Test
  public void readsTheSessionHeader() throws Exception {
    PushServerProxy.PushServerProxyInfo info = translator.readSessionId(lines("SessionId:S9\r\nKeepaliveMillis:3000\r\nOther:1\r\n\r\n"));
    assertEquals("S9", info.sessionId);
    assertEquals(3000, info.keepaliveMillis);
    assertEquals("http://127.0.0.1:8089", info.controlAddress);
    for (String header : new String[]{"KeepaliveMillis:1\r\n\r\n", "SessionId:S\r\nRequestLimit:x\r\n\r\n"}) {
      try {
        translator.readSessionId(lines(header));
        fail(header);
      } catch (PushServerException e) {
        assertEquals(PushServerException.PROTOCOL_ERROR, e.getErrorCode());
      }
    }
  }

  @Test
  public void keepsRowsByKeyWithCommandLogic() throws Exception {
    Events events = new Events("key", "v", "w");
    TableManager table = new FullTableManager(new SimpleTableInfo("i", "COMMAND", "key command v w", true), events, true);
    table.doUpdate(translator.parsePushData("1,1|a|ADD|1|2"));
    table.doUpdate(translator.parsePushData("1,1|b|ADD|3|4"));
    table.doUpdate(translator.parsePushData("1,1|a|UPDATE||5"));
    table.doUpdate(translator.parsePushData("1,1|a|DELETE||"));
    table.doUpdate(translator.parsePushData("1,1|a|ADD|6|"));
    table.doUpdate(translator.parsePushData("1,1,OV3"));
    table.doUpdate(translator.parsePushData("1,1,EOS"));
    assertEquals("[update 1 i a 1 2, update 1 i b 3 4, update 1 i a 1 5, update 1 i a 1 5, update 1 i a 6 null, lost 1 3, eos 1 i]",
        events.queue.toString());
    for (String line : new String[]{"1,2|a|ADD|1|2", "1,1|a|ADD|1"}) {
      try {
        table.doUpdate(translator.parsePushData(line));
        fail(line);
      } catch (PushServerException e) {
        assertTrue(e.getErrorCode() == PushServerException.ITEMS_ERROR || e.getErrorCode() == PushServerException.FIELDS_ERROR);
      }
    }
  }
}
