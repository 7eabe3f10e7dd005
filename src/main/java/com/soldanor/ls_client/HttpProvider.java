package com.soldanor.ls_client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends one request to the Server: an HTTP POST of form-urlencoded parameters, whose answer is
 * read as lines of text. Closing the returned stream drops the connection.
 */
class HttpProvider {

  /** Whether asyncEnabled may still be set from the system property soldanor.async_streams. */
  static boolean asyncEnablable = true;
  /** Whether session streams are read through an AsyncStream. */
  static boolean asyncEnabled = false;

  static synchronized void checkAsyncProp() {
    try {
      asyncEnabled = Boolean.getBoolean("soldanor.async_streams");
    } catch (SecurityException e) {
      asyncEnabled = false;
    }
    asyncEnablable = false;
  }

  private static final int CONNECT_TIMEOUT = 10000;
  private static final int CONTROL_READ_TIMEOUT = 30000;

  private final String url;

  HttpProvider(String url) {
    this.url = url;
  }

  String getUrl() {
    return url;
  }

  /**
   * @param isStream true for a session stream, which has no read timeout: the session's keepalive
   *        checks watch it instead.
   */
  InputStream doPost(Map<String, String> params, boolean isStream) throws PushConnException {
    return post(encode(params), isStream);
  }

  static String encode(Map<String, String> params) {
    StringBuilder body = new StringBuilder();
    try {
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (body.length() > 0) {
          body.append('&');
        }
        body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return body.toString();
  }

  InputStream post(String body, boolean isStream) throws PushConnException {
    final HttpURLConnection conn;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(CONNECT_TIMEOUT);
      conn.setReadTimeout(isStream ? 0 : CONTROL_READ_TIMEOUT);
      conn.setUseCaches(false);
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      byte[] bytes = body.getBytes("UTF-8");
      conn.setFixedLengthStreamingMode(bytes.length);
      OutputStream out = conn.getOutputStream();
      out.write(bytes);
      out.close();
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        conn.disconnect();
        throw new PushConnException("HTTP " + conn.getResponseCode() + " from " + url);
      }
      InputStream in = new FilterInputStream(conn.getInputStream()) {
        public void close() throws IOException {
          conn.disconnect();
          super.close();
        }
      };
      return isStream && asyncEnabled ? new AsyncStream(in) : in;
    } catch (IOException e) {
      throw new PushConnException(e);
    }
  }

  /** Consumes the lines of a session stream, one call each, until it returns false. */
  interface LineConsumer {
    boolean consume();
  }

  /**
   * A session stream whose lines are consumed on a thread of its own.
   */
  static class AsyncStream extends FilterInputStream {

    private final MyLineReader reader;

    AsyncStream(InputStream in) {
      super(in);
      reader = new MyLineReader(this, 8192);
    }

    MyLineReader getLineReader() {
      return reader;
    }

    void startAsync(final LineConsumer consumer) {
      Thread th = new Thread("Soldanor stream reader") {
        public void run() {
          while (consumer.consume()) {
          }
        }
      };
      th.setDaemon(true);
      th.start();
    }
  }
}
