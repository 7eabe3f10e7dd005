package com.soldanor.ls_client;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A batch of requests to one address, sent as a single POST: one form-urlencoded request a line.
 * The Server answers each in turn, the answers separated by a blank line, and each request gets
 * its own answer through a BatchedLineReader, which waits until the batch has been sent.
 */
class BatchingHttpProvider extends HttpProvider {

  private final List<String> requests = new ArrayList<>();
  private final List<BatchedLineReader> readers = new ArrayList<>();
  private int length = 0;

  BatchingHttpProvider(String url) {
    super(url);
  }

  /** The length of the batch's body with the given request added. */
  synchronized int lengthWith(Map<String, String> params) {
    return length + encode(params).length() + 2;
  }

  synchronized boolean isEmpty() {
    return requests.isEmpty();
  }

  synchronized BatchedLineReader add(Map<String, String> params) {
    String request = encode(params);
    requests.add(request);
    length += request.length() + 2;
    BatchedLineReader reader = new BatchedLineReader();
    readers.add(reader);
    return reader;
  }

  void send() {
    String body;
    synchronized (this) {
      if (requests.isEmpty()) {
        return;
      }
      StringBuilder sb = new StringBuilder();
      for (String request : requests) {
        sb.append(request).append("\r\n");
      }
      body = sb.toString();
    }
    List<List<String>> answers = new ArrayList<>();
    InputStream in = null;
    try {
      in = post(body, false);
      MyLineReader lines = new MyLineReader(in, 8192);
      List<String> answer = new ArrayList<>();
      String line;
      while ((line = lines.readLine()) != null) {
        if (line.length() == 0) {
          answers.add(answer);
          answer = new ArrayList<>();
        } else {
          answer.add(line);
        }
      }
      if (!answer.isEmpty()) {
        answers.add(answer);
      }
      in.close();
    } catch (Exception e) {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {
        }
      }
      abort(e);
      return;
    }
    for (int i = 0; i < readers.size(); i++) {
      readers.get(i).setAnswer(i < answers.size() ? answers.get(i) : new ArrayList<String>(), null);
    }
  }

  void abort(Exception cause) {
    for (BatchedLineReader reader : readers) {
      reader.setAnswer(null, cause);
    }
  }

  /**
   * The answer to one request of a batch.
   */
  static class BatchedLineReader extends MyLineReader {

    private List<String> lines;
    private Exception failure;
    private boolean ready = false;
    private int next = 0;

    synchronized void setAnswer(List<String> lines, Exception failure) {
      if (!ready) {
        this.lines = lines;
        this.failure = failure;
        ready = true;
        notifyAll();
      }
    }

    public synchronized String readLine() throws PushConnException {
      while (!ready) {
        try {
          wait();
        } catch (InterruptedException e) {
          throw new PushConnException("Interrupted while waiting for the batch", e);
        }
      }
      if (lines == null) {
        throw new PushConnException("Batch not sent", failure);
      }
      return next < lines.size() ? lines.get(next++) : null;
    }

    public void close() {
    }
  }
}
