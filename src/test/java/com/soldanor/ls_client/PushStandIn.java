package com.soldanor.ls_client;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/**
 * Test helper: makes sure the push stand-in (stubs/push_server.py) runs on 127.0.0.1:8089, and
 * publishes rows through it.
 */
public class PushStandIn {

  public static final String URL = "http://127.0.0.1:8089";

  public static synchronized void ensureRunning() throws Exception {
    if (isUp()) {
      return;
    }
    new ProcessBuilder("python3", "stubs/push_server.py").directory(new File("."))
        .redirectErrorStream(true).redirectOutput(new File("target/push_server.log")).start();
    for (int i = 0; i < 50 && !isUp(); i++) {
      Thread.sleep(200);
    }
  }

  private static boolean isUp() {
    try (Socket socket = new Socket("127.0.0.1", 8089)) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /** Posts a change (see stubs/push_server.py) and checks the stand-in took it. */
  public static void publish(String json) throws Exception {
    post("/publish", json);
  }

  /** Has the stand-in end every session. */
  public static void endSessions() throws Exception {
    post("/end", "");
  }

  private static void post(String path, String json) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(URL + path).openConnection();
    conn.setDoOutput(true);
    try (OutputStream out = conn.getOutputStream()) {
      out.write(json.getBytes("UTF-8"));
    }
    if (conn.getResponseCode() != 200) {
      throw new IllegalStateException("publish refused: " + conn.getResponseCode());
    }
    conn.getInputStream().close();
  }
}
