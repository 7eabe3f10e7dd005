package com.soldanor.ls_client;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the caller's listener while Stream-Sense tries a streaming connection: it holds the
 * connection's events back until the attempt is accepted (flushAndStart) or dropped (abort), and
 * tells the waiting openConnection whether streaming worked.
 */
class ExtConnectionListener implements ExtendedConnectionListener {

  private final ConnectionListener listener;
  private final List<Runnable> held = new ArrayList<>();
  private boolean started = false;
  private boolean aborted = false;
  /** null while undecided, then whether streaming failed */
  private Boolean failed = null;

  ExtConnectionListener(ConnectionListener listener) {
    this.listener = listener;
  }

  /** Waits until streaming answers or fails; true if it failed. */
  synchronized boolean waitStreamingTimeoutAnswer() {
    while (failed == null) {
      try {
        wait();
      } catch (InterruptedException e) {
        return true;
      }
    }
    return failed;
  }

  private synchronized void decide(boolean hasFailed) {
    if (failed == null) {
      failed = hasFailed;
      notifyAll();
    }
  }

  void onStreamingReturned() {
    decide(false);
  }

  void onConnectTimeout(PushServerException e) {
    decide(true);
  }

  void onConnectException(Exception e) {
    decide(true);
  }

  synchronized void abort() {
    aborted = true;
    held.clear();
  }

  void flushAndStart() {
    while (true) {
      List<Runnable> toRun;
      synchronized (this) {
        if (held.isEmpty()) {
          started = true;
          return;
        }
        toRun = new ArrayList<>(held);
        held.clear();
      }
      for (Runnable event : toRun) {
        event.run();
      }
    }
  }

  private void deliver(Runnable event) {
    synchronized (this) {
      if (aborted) {
        return;
      }
      if (!started) {
        held.add(event);
        return;
      }
    }
    event.run();
  }

  public void onConnectionEstablished() {
    deliver(new Runnable() {
      public void run() {
        listener.onConnectionEstablished();
      }
    });
  }

  public void onSessionStarted(final boolean isPolling) {
    onSessionStarted(isPolling, null);
  }

  public void onSessionStarted(final boolean isPolling, final String controlLink) {
    deliver(new Runnable() {
      public void run() {
        MyServerListener.sendSessionInfo(listener, isPolling, controlLink);
      }
    });
  }

  public void onNewBytes(final long bytes) {
    deliver(new Runnable() {
      public void run() {
        listener.onNewBytes(bytes);
      }
    });
  }

  public void onDataError(final PushServerException e) {
    deliver(new Runnable() {
      public void run() {
        listener.onDataError(e);
      }
    });
  }

  public void onActivityWarning(final boolean warningOn) {
    deliver(new Runnable() {
      public void run() {
        listener.onActivityWarning(warningOn);
      }
    });
  }

  public void onEnd(final int cause) {
    decide(true);
    deliver(new Runnable() {
      public void run() {
        listener.onEnd(cause);
      }
    });
  }

  public void onFailure(final PushServerException e) {
    decide(true);
    deliver(new Runnable() {
      public void run() {
        listener.onFailure(e);
      }
    });
  }

  public void onFailure(final PushConnException e) {
    decide(true);
    deliver(new Runnable() {
      public void run() {
        listener.onFailure(e);
      }
    });
  }

  public void onClose() {
    decide(true);
    deliver(new Runnable() {
      public void run() {
        listener.onClose();
      }
    });
  }
}
