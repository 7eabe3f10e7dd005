/*
 * Runs one push session over a PushServerProxy and reports everything that happens on it to a
 * ServerListener. connect() opens and starts the session, and start() then hands control to
 * SessionActivityManager. That manager runs waitEvent in a loop, sends table updates and message
 * outcomes to the listener, and rebinds when a PushLengthException ends the stream.
 * ActivityController arms timers on one shared static Timer, each keyed by a phase counter, to
 * detect connection timeouts and stalled streams; it sends its notifications through a single
 * daemon executor. Subscriptions live in the tables map keyed by table code, and messages are
 * numbered per sequence. Requests can be grouped through two BatchMonitors, one for subscriptions
 * and MPN and one for messages.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

class ServerManager {
  private static java.util.logging.Logger actionsLogger = java.util.logging.Logger
      .getLogger("com.soldanor.ls_client.actions");

  private static java.util.logging.Logger protLogger = java.util.logging.Logger
      .getLogger("com.soldanor.ls_client.protocol");

  /**
   * Static, so all managers share one daemon thread, and notifications queued by the timer logic
   * run in submission order without holding the ActivityController monitor.
   */
  private static final Executor notificationsSender = createSingleThreadExecutor(
      "Session events queue");

  /**
   * In the shown code, only the boolean results of onFailure(PushServerException),
   * onReconnectTimeout and onActivityWarning are used, each to decide whether to dispose the
   * session or log; the other results are ignored.
   */
  interface ServerListener {
    boolean onActivityWarning(boolean starting);

    void onConnectException(Exception e);

    boolean onClose();

    void onConnectionEstablished();

    void onSessionStarted(String sessionId, boolean isPolling, String controlLink);

    void onStreamingReturned();

    void onConnectTimeout();

    boolean onMessageOutcome(MessageManager mex, SequenceHandler seq, ServerUpdateEvent update, Exception ex);

    void onEndMessages();

    boolean onUpdate(TableManager table, ServerUpdateEvent updateEvent);

    boolean onDataError(PushServerException ex);

    boolean onFailure(PushServerException ex);

    boolean onFailure(PushConnException ex);

    boolean onNewBytes(long bytes);

    boolean onReconnectTimeout();

    boolean onEnd(int cause);
  }

  private final ConnectionInfo connInfo;

  private final PushServerProxy localPushServerProxy;

  /**
   * Maps a table code's key value to the manager that receives its updates. Guarded by locking the
   * map itself, and table codes are also taken from the proxy under this lock.
   */
  private final HashMap<Integer, TableManager> tables = new HashMap<>();

  /**
   * Tracks the batch for subscription, unsubscription and MPN requests; the proxy receives it only
   * when the caller asks for batching.
   */
  private final BatchMonitor batchMonitor = new BatchMonitor();

  private final BatchMonitor mexBatchMonitor = new BatchMonitor(); // new monitor for "sendMessage" function

  /**
   * Holds message sequences and their progressive numbers; every access below locks this object.
   */
  private final SequencesHandler sequencesHandler = new SequencesHandler();

  /**
   * Receives asynchronous messages from sendMessage(MessageManager, boolean) and works with the
   * message batch monitor.
   */
  private final MessageParallelizer mexParallelizer =
      new MessageParallelizer(mexBatchMonitor, this);

  /**
   * Every timer task remembers the phase at which it was scheduled, and onTimeout ignores it
   * unless phase is still equal. Incrementing phase therefore cancels all pending tasks without
   * touching the Timer. All public methods are synchronized on this controller.
   */
  class ActivityController {

    public ActivityController() {
      // In polling mode streaming counts as confirmed from the start, so no streaming check is
      // ever armed. connInfo must be set before this runs, which the outer constructor ensures.
      this.streamingConfirmed = connInfo.isPolling;
    }

    /**
     * True after startConnection, so a matching timeout is reported as a connection timeout; only
     * startKeepalives clears it again.
     */
    private boolean connectionCheck;
    private boolean isFirstConn; // remember if the current connection check is for the first connection
    private long lastActivity; // if not 0, when no activity after this time, warning must be sent
    private boolean warningPending; // used to check if a warning was already sent

    private boolean streamingNotified = false;
    /**
     * Set by close so that a forced end arriving afterwards is not logged as severe.
     */
    private boolean expectingInterruptedConnection = false;

    private boolean streamingConfirmed;

    private int phase = 1; // used to identify timers
    /**
     * The proxy's total byte count at the previous update, so waitEvent reports only the bytes
     * read since then.
     */
    private long giaLetti = 0;

    /**
     * Called when listening starts and after each successful rebind. In streaming mode, the first
     * call after streaming has been confirmed notifies onStreamingReturned once; then the
     * keepalive watch is re-armed.
     */
    public synchronized void onConnectionReturned() {
      if (!connInfo.isPolling && streamingConfirmed && !streamingNotified) {
        onStreamingResponse();
        streamingNotified = true;
      }
      startKeepalives();
    }

    /**
     * Arms a check at keepalive plus probe warning; for example, 5000 + 2000 gives a first check
     * after 7000 ms.
     */
    public synchronized void startKeepalives() {
      warningPending = false;
      connectionCheck = false;
      lastActivity = 0;
      phase++;
      launch(localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis, phase);
    }

    /**
     * With a stall warning outstanding, withdraws it and re-arms a full interval. Otherwise it
     * only records the time, and the pending timer reschedules itself when it fires instead of
     * being rescheduled on every event.
     */
    public synchronized void onActivity() {
      if (warningPending) {
        onActivityWarning(false);
        warningPending = false;
        lastActivity = 0;
        phase++;
        launch(localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis, phase);
      } else {
        lastActivity = System.currentTimeMillis();
      }
    }

    public synchronized void onCloseRequested() {
      expectingInterruptedConnection = true;
    }

    public synchronized boolean isCloseUnexpected() {
      return !expectingInterruptedConnection;
    }

    /**
     * onActivity runs first so that an outstanding stall warning is withdrawn before phase++
     * invalidates every pending task.
     */
    public synchronized void stopKeepalives() {
      onActivity();
      phase++;
    }

    /**
     * The phase is advanced and connectionCheck set even when no timer is armed. That happens for
     * a first connection that is polling or already confirmed.
     */
    public synchronized void startConnection(boolean isFirst) {
      connectionCheck = true;
      isFirstConn = isFirst;
      long timeoutValue;

      phase++;

      if (isFirst) {
        if (connInfo.isPolling || streamingConfirmed) {
          return;
        }
        timeoutValue = connInfo.streamingTimeoutMillis;
      } else {
        timeoutValue = connInfo.reconnectionTimeoutMillis;
        if (connInfo.isPolling) {
          timeoutValue += connInfo.pollingIdleMillis;
        } else if (!streamingConfirmed) {
          timeoutValue = connInfo.streamingTimeoutMillis;
        }
      }
      launch(timeoutValue, phase);
    }

    /**
     * Both branches have the same effect: once an attempt ends, streaming is marked confirmed, and
     * callers invoke this from finally whether or not the attempt succeeded. phase++ drops the
     * pending timeout.
     */
    public synchronized void stopConnection() {
      if (isFirstConn) {
        if (connInfo.isPolling || streamingConfirmed) {
          // polling or streaming-confirmed
        } else {
          streamingConfirmed = true;
        }
      } else {
        // reconnection
        if (connInfo.isPolling || streamingConfirmed) {
          // polling or streaming-confirmed
        } else {
          streamingConfirmed = true;
        }
      }
      phase++;
    }

    /**
     * The checks are in priority order. A connection check reports a timeout, an outstanding
     * warning means the probe time also passed with no data, and no activity since arming raises a
     * warning and arms the probe timer under the same phase.
     */
    public synchronized void onTimeout(int current_phase) {
      if (current_phase == phase) {
        if (connectionCheck) {
          onConnectionTimeout(isFirstConn);

          phase++;
        } else if (warningPending) {
          onNoActivity();

          phase++;
        } else if (lastActivity == 0) {
          onActivityWarning(true);
          warningPending = true;
          launch(connInfo.probeTimeoutMillis, phase);
        } else {
          // Data arrived after arming, so the wait restarts from the last activity: with keepalive
          // 5000, warning 2000 and activity 3000 ms ago, 4000 ms remain. A non-positive value
          // recurses at once and, with lastActivity now 0, issues the warning.
          long nextInterval = localPushServerProxy.getKeepaliveMillis() + connInfo.probeWarningMillis
              + lastActivity - System.currentTimeMillis();
          lastActivity = 0;
          if (nextInterval > 0) {
            launch(nextInterval, current_phase);
          } else {
            onTimeout(current_phase);
          }
        }
      }
    }

    /**
     * The task captures the phase, so a task scheduled before any later phase change does nothing
     * when it fires.
     */
    private void launch(final long nextInterval, final int current_phase) {
      activityTimer.schedule(new TimerTask() {
        public void run() {
          onTimeout(current_phase);
        }
      }, nextInterval);
    }

    private void onStreamingResponse() {
      notificationsSender.execute(new Runnable() {
        public void run() {
          actionsLogger.finer("Notifying return on the current connection");
          serverListener.onStreamingReturned();
        }
      });
    }

    /**
     * If the listener accepts the failure, the proxy is disposed and onInterrupt lets the listener
     * know of the close unless the loop has already terminated.
     */
    private void onNoActivity() {
      notificationsSender.execute(new Runnable() {
        public void run() {
          PushServerException ex = new PushServerException(10);
          if (serverListener.onFailure(ex)) {
            sessionLogger.fine("Terminating session " + localPushServerProxy.getSessionId() + " because of an activity timeout");
            localPushServerProxy.dispose(true);
            myActivity.onInterrupt();
          }
        }
      });
    }

    /**
     * A first-connection timeout is only reported, while a reconnection timeout ends the session
     * if the listener's answer says so.
     */
    private void onConnectionTimeout(final boolean isFirst) {
      notificationsSender.execute(new Runnable() {
        public void run() {
          if (isFirst) {
            actionsLogger.finer("Notifying a timeout check on the current connection");
            serverListener.onConnectTimeout();
          } else {
            if (serverListener.onReconnectTimeout()) {
              sessionLogger.fine("Terminating session " + localPushServerProxy.getSessionId() + " because of a reconnection timeout");
              localPushServerProxy.dispose(true);
              myActivity.onInterrupt();
            }
          }
        }
      });
    }

    /**
     * The listener is always told; the result only decides whether the change is logged.
     */
    private void onActivityWarning(final boolean starting) {
      notificationsSender.execute(new Runnable() {
        public void run() {
          if (serverListener.onActivityWarning(starting)) {
            if (starting) {
              sessionLogger.fine("Session " + localPushServerProxy.getSessionId() + " stalled");
            } else {
              sessionLogger.fine("Session " + localPushServerProxy.getSessionId() + " no longer stalled");
            }
          }
        }
      });
    }

  }

  private final ActivityController activityController;

  private final ServerListener serverListener;

  /**
   * The thread is a daemon, so pending notifications never keep the JVM alive.
   */
  static final ExecutorService createSingleThreadExecutor(final String threadName) {
    return Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread th = new Thread(r, threadName);
        th.setDaemon(true);
        return th;
      }
    });
  }

  /**
   * Same as above, but the thread is not a daemon and so keeps the JVM running while it is alive.
   */
  static final ExecutorService createSingleNonDaemonThreadExecutor(final String threadName) {
    return Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread th = new Thread(r, threadName);
        th.setDaemon(false);
        return th;
      }
    });
  }

  /**
   * connInfo is assigned before the ActivityController is built because that constructor reads it.
   * prepareTimers makes sure the shared timer can accept tasks.
   */
  ServerManager(ConnectionInfo connInfo, ServerListener listener) throws PushConnException {
    this.connInfo = connInfo;
    localPushServerProxy = new PushServerProxy(connInfo);
    activityController = new ActivityController();
    serverListener = listener;
    prepareTimers();
  }

  ConnectionInfo getConnInfo() {
    return connInfo;
  }

  /**
   * The first-connection timeout is armed before the connection opens. A PhaseException returns
   * quietly, and the other failures are reported to onConnectException wrapped in a plain
   * Exception and then rethrown.
   */
  void connect() throws PushConnException, PushServerException, PushUserException {
    InputStream stream = null;
    boolean started = false;
    activityController.startConnection(true);
    try {
      stream = localPushServerProxy.connectForSession();
      serverListener.onConnectionEstablished();
      localPushServerProxy.startSession(stream);
      serverListener.onSessionStarted(localPushServerProxy.getSessionId(), connInfo.isPolling,
          localPushServerProxy.getControlLink());
      started = true;
    } catch (PhaseException pe) {
      // the connection is just released
    } catch (PushConnException ce) {
      actionsLogger.finer("Notifying an exception on the current connection");
      serverListener.onConnectException(new Exception(ce));
      throw ce;
    } catch (PushServerException cs) {
      actionsLogger.finer("Notifying an exception on the current connection");
      serverListener.onConnectException(new Exception(cs));
      throw cs;
    } catch (PushUserException cu) {
      actionsLogger.finer("Notifying an exception on the current connection");
      serverListener.onConnectException(new Exception(cu));
      throw cu;
    } finally {
      // Runs on every path, so the streaming check is always dropped before the method returns or
      // throws.
      activityController.stopConnection();
      // on success the stream stays open for the session
      if (!started) {
        streamLogger.finer("Closing create connection");
        if (stream != null) {
          try {
            stream.close();
          } catch (Throwable exc) {
            streamLogger.log(Level.FINER, "Error closing create connection", exc);
          }
        }
      }
    }
  }

  /**
   * Only meaningful after connect has started the session; starts the listening thread.
   */
  void start() {
    myActivity.start();
  }

  /**
   * Marks the close as requested first, so a later forced end is not logged as severe. Tables are
   * snapshotted and cleared under the lock, so later updates find no table. Unsent messages get a
   * null outcome, the proxy is disposed, and the listener is told of the close; then both batches
   * are executed. Returns the removed managers, or an empty array if there were none.
   */
  TableManager[] close() {
    activityController.onCloseRequested();
    TableManager[] answer;
    synchronized (tables) {
      answer = tables.values().toArray(new TableManager[0]);
      tables.clear();
    }
    abortPendingMessages();
    sessionLogger.fine("Terminating session " + localPushServerProxy.getSessionId());
    localPushServerProxy.dispose(true);

    myActivity.onInterrupt();

    closeBatch();
    closeMessageBatch();

    if (actionsLogger.isLoggable(Level.FINE)) {
      for (int i = 0; i < answer.length; i++) {
        actionsLogger.fine("Discarded " + answer[i] + " from session " + localPushServerProxy.getSessionId());
      }
    }

    return answer;
  }

  /**
   * Sends raw text with no sequence bookkeeping and no outcome callback.
   */
  void sendMessage(String mex) throws PhaseException, PushConnException, PushServerException, PushUserException {
    localPushServerProxy.sendMessage(mex);
  }

  /**
   * Enqueues a message on its sequence and sends it, either at once or through the message
   * parallelizer.
   * 
   * @param mexManager
   *          The message to be sent
   * @param sendAsynchronously
   *          if set to true, the message is handed to the parallelizer instead of being sent at
   *          once.
   * @return The progressive number for the message.
   */
  int sendMessage(MessageManager mexManager, boolean sendAsynchronously)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    int mexProg;

    // The progressive number comes from the message's sequence under its lock, so numbers within a
    // sequence follow enqueue order.
    synchronized (sequencesHandler) {
      SequenceHandler sequence = sequencesHandler.getSequence(mexManager.getSequence());
      mexProg = sequence.enqueue(mexManager);
    }

    if (sendAsynchronously) {
      if (!mexBatchMonitor.isUnlimited()) {
        batchMessageRequests(0); // opens or extends the message batch with unlimited requests
      }
      // An asynchronous send returns the number at once; the outcome arrives later through the
      // listener.
      mexParallelizer.enqueueMessage(mexManager, mexProg);
    } else {
      sendMessage(mexManager, mexProg);
    }

    return mexProg;
  }

  /**
   * If the request fails, the finally block reports the outcome to the listener with the failure
   * before the exception propagates. An unchecked exception also reaches it with failure still
   * null, so the listener then gets a null exception.
   */
  void sendMessage(MessageManager mexManager, int mexProg)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    boolean sent = false;
    Exception failure = null;
    try {
      localPushServerProxy.requestSendMessage(mexManager, mexProg, mexBatchMonitor);
      sent = true;
    } catch (PhaseException pe) {
      failure = pe;
      throw pe;
    } catch (PushConnException ce) {
      failure = ce;
      throw ce;
    } catch (PushServerException cs) {
      failure = cs;
      throw cs;
    } catch (PushUserException cu) {
      failure = cu;
      throw cu;
    } catch (SubscrException se) {
      failure = se;
      throw se;
    } finally {
      if (!sent) {
        actionsLogger.fine("Undoing sending of " + mexManager + " to session " + localPushServerProxy.getSessionId());
        synchronized (sequencesHandler) {
          SequenceHandler sequence = sequencesHandler.getSequence(mexManager.getSequence());
          if (mexManager != null) {
            serverListener.onMessageOutcome(mexManager, sequence, null, failure);
          }
        }
      }
    }
  }

  void changeConstraints(ConnectionConstraints newConstraints)
      throws PhaseException, PushConnException, PushServerException {
    localPushServerProxy.requestNewConstraints(newConstraints);
  }

  /**
   * The table is registered before the request so that updates arriving right after it find their
   * manager. If the request fails in any way, the registration is undone and the Throwable is
   * rethrown.
   */
  SubscribedTableKey subscrTable(TableManager tableDetails, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    SubscribedTableKey tableCode;

    actionsLogger.fine("Adding " + tableDetails + " to session " + localPushServerProxy.getSessionId());
    synchronized (tables) {
      // Taking the code and storing it under one lock keeps code allocation and map insertion
      // together against concurrent subscriptions.
      tableCode = localPushServerProxy.getTableCode();
      tables.put(tableCode.getKeyValue(), tableDetails);
    }

    try {
      localPushServerProxy.requestSubscr(tableDetails, tableCode, batchable ? batchMonitor : null);
    } catch (Throwable e) {
      actionsLogger.fine("Undoing add of " + tableDetails + " to session " + localPushServerProxy.getSessionId());
      synchronized (tables) {
        tables.remove(tableCode.getKeyValue());
      }
      throw e;
    }

    return tableCode;
  }

  SubscribedTableKey[] subscrItems(VirtualTableManager multiTableDetails, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    SubscribedTableKey[] tableCodes;
    // With no items there is no request. A batchable call still uses up its batch slot, so the
    // caller's batch count stays consistent and the batch runs when its last slot is used.
    if (multiTableDetails.getNumItems() == 0) {
      if (batchable) {
        unbatchRequest();
      }
      return new SubscribedTableKey[0];
    }
    tableCodes = new SubscribedTableKey[multiTableDetails.getNumItems()];

    actionsLogger.fine("Adding " + multiTableDetails + " to session " + localPushServerProxy.getSessionId());
    synchronized (tables) {
      // Each item gets its own code and manager; for example, 3 items yield 3 codes in item order.
      for (int i = 0; i < multiTableDetails.getNumItems(); i++) {
        tableCodes[i] = localPushServerProxy.getTableCode();
        tables.put(tableCodes[i].getKeyValue(), multiTableDetails.getItemManager(i));
      }
    }

    try {
      localPushServerProxy.requestItemsSubscr(multiTableDetails, tableCodes, batchable ? batchMonitor : null);
    } catch (Throwable e) {
      actionsLogger.fine("Undoing add of " + multiTableDetails + " to session " + localPushServerProxy.getSessionId());
      synchronized (tables) {
        for (int i = 0; i < tableCodes.length; i++) {
          tables.remove(tableCodes[i].getKeyValue());
        }
      }
      throw e;
    }

    return tableCodes;
  }

  /**
   * The result lines up with the input by index, with null for a null key or an unknown code;
   * nothing is removed.
   */
  TableManager[] findTables(SubscribedTableKey[] tableCodes) {
    TableManager[] tableDetails = new TableManager[tableCodes.length];

    synchronized (tables) {
      for (int i = 0; i < tableCodes.length; i++) {
        if (tableCodes[i].getKeyValue() != null) {
          tableDetails[i] = tables.get(tableCodes[i].getKeyValue());
        } else {
          tableDetails[i] = null;
        }
      }
    }

    return tableDetails;
  }

  void constrainTables(SubscribedTableKey[] tableCodes, SubscriptionConstraints constraints)
      throws PhaseException, PushConnException, PushServerException, SubscrException {
    if (tableCodes.length == 0) {
      return;
    }
    localPushServerProxy.constrainSubscrs(tableCodes, constraints);
  }

  /**
   * Like findTables but removes the entries, and logs only the managers that were actually found.
   */
  TableManager[] detachTables(SubscribedTableKey[] tableCodes) {
    TableManager[] tableDetails = new TableManager[tableCodes.length];
    synchronized (tables) {
      for (int i = 0; i < tableCodes.length; i++) {
        if (tableCodes[i].getKeyValue() != null) {
          tableDetails[i] = tables.remove(tableCodes[i].getKeyValue());
        } else {
          tableDetails[i] = null;
        }
      }
    }
    if (actionsLogger.isLoggable(Level.FINE)) {
      for (int i = 0; i < tableCodes.length; i++) {
        if (tableDetails[i] != null) {
          actionsLogger.fine("Removed " + tableDetails[i] + " from session " + localPushServerProxy.getSessionId());
        }
      }
    }
    return tableDetails;
  }

  /**
   * An empty request sends nothing but still uses up a batch slot when batchable, like
   * subscrItems.
   */
  void unsubscrTables(SubscribedTableKey[] tableCodes, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, SubscrException {
    if (tableCodes.length == 0) {
      if (batchable) {
        unbatchRequest();
      }
    } else {
      localPushServerProxy.delSubscrs(tableCodes, batchable ? batchMonitor : null);
    }
  }

  /**
   * A table code is reserved under the tables lock but not stored in tables, and the proxy builds
   * the resulting key.
   */
  MpnKey activateMpn(MpnInfo mpnInfo, boolean coalescing, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Activating MPN " + mpnInfo + " on session " + localPushServerProxy.getSessionId());
    SubscribedTableKey tableCode;
    synchronized (tables) {
      tableCode = localPushServerProxy.getTableCode();
    }
    return
        localPushServerProxy.requestActivate(mpnInfo, coalescing, tableCode, batchable ? batchMonitor : null);
  }

  void modifyMpn(MpnKey mpnKey, MpnInfo mpnInfo, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Modifying MPN with ID " + mpnKey.getSubscriptionId() + " with info " + mpnInfo
        + " on session " + localPushServerProxy.getSessionId());
    SubscribedTableKey tableCode;
    synchronized (tables) {
      tableCode = localPushServerProxy.getTableCode();
    }
    localPushServerProxy.requestModify(mpnKey, mpnInfo, tableCode, batchable ? batchMonitor : null);
  }

  /**
   * This and the MPN methods below only log and forward to the proxy, passing the batch monitor
   * only when batchable.
   */
  List<MpnKey> deactivateMpn(MpnSubscriptionStatus mpnStatus, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Deactivating MPN for status " + mpnStatus + " on session " + localPushServerProxy.getSessionId());
    return
        localPushServerProxy.requestDeactivate(mpnStatus, batchable ? batchMonitor : null);
  }

  void deactivateMpn(MpnKey mpnKey, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Deactivating MPN with ID " + mpnKey.getSubscriptionId() + " on session " + localPushServerProxy.getSessionId());
    localPushServerProxy.requestDeactivate(mpnKey, batchable ? batchMonitor : null);
  }

  Map<MpnKey, MpnInfo> inquireMpn(MpnSubscriptionStatus mpnStatus, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Inquiring MPN for status " + mpnStatus + " on session " + localPushServerProxy.getSessionId());
    return localPushServerProxy.requestInquire(mpnStatus, batchable ? batchMonitor : null);
  }

  MpnInfo inquireMpn(MpnKey mpnKey, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Inquiring MPN with ID " + mpnKey.getSubscriptionId() + " on session " + localPushServerProxy.getSessionId());
    return localPushServerProxy.requestInquire(mpnKey, batchable ? batchMonitor : null);
  }

  MpnStatusInfo inquireMpnStatus(MpnKey mpnKey, boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Inquiring MPN status with ID " + mpnKey.getSubscriptionId() + " on session " + localPushServerProxy.getSessionId());
    return localPushServerProxy.requestInquireStatus(mpnKey, batchable ? batchMonitor : null);
  }

  MpnRegistrationIdChangeInfo changeMpnRegistrationId(boolean batchable)
      throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    actionsLogger.fine("Changing MPN registration ID on session " + localPushServerProxy.getSessionId());
    return localPushServerProxy.requestChangeRegistrationId(batchable ? batchMonitor : null);
  }

  /**
   * Starts a new batch of requests, or extends the current one.
   * 
   * @param maxReqNum
   *          the number of requests to add to the batch; zero or a negative value means unlimited
   *          requests.
   */
  void batchRequests(int maxReqNum) throws PhaseException {
    batchRequests(maxReqNum, batchMonitor, false);
  }

  /**
   * sendMessage calls this with 0 to open or widen the message batch to unlimited before queuing
   * asynchronous messages.
   */
  void batchMessageRequests(int maxReqNum) throws PhaseException {
    batchRequests(maxReqNum, mexBatchMonitor, true);
  }

  /**
   * While holding the monitor, a filled monitor makes the proxy start a new batch of the matching
   * kind; otherwise the open batch is extended. Either way expand records the new allowance.
   */
  private void batchRequests(int maxReqNum, BatchMonitor monitor, boolean isMessageBatch) throws PhaseException {
    synchronized (monitor) {
      if (monitor.isFilled()) {
        if (isMessageBatch) {
          localPushServerProxy.startMessageBatch();
        } else {
          localPushServerProxy.startBatch();
        }
        if (maxReqNum <= 0) {
          actionsLogger.finer("Starting a new batch for unlimited requests in session " + localPushServerProxy.getSessionId());
        } else {
          actionsLogger.finer("Starting a new batch for " + maxReqNum + " requests in session " + localPushServerProxy.getSessionId());
        }
      } else {
        if (maxReqNum <= 0) {
          actionsLogger.finer("Extending the current batch with unlimited requests in session " + localPushServerProxy.getSessionId());
        } else {
          actionsLogger.finer("Extending the current batch with " + maxReqNum + " requests in session " + localPushServerProxy.getSessionId());
        }
      }
      monitor.expand(maxReqNum);
    }
  }

  /**
   * Used when a batchable call turns out to send nothing. It uses up one slot of an open batch,
   * and if that fills the batch it executes it now, since no later request would trigger it. With
   * no open batch it does nothing.
   */
  void unbatchRequest() {
    synchronized (batchMonitor) {
      if (!batchMonitor.isFilled()) {
        batchMonitor.useOne();
        if (batchMonitor.isFilled()) {
          actionsLogger.finer("Shrinking and executing the current batch in session " + localPushServerProxy.getSessionId());
          localPushServerProxy.closeBatch();
        } else {
          actionsLogger.finer("Shrinking the current batch in session " + localPushServerProxy.getSessionId());
        }
      }
    }
  }

  void closeMessageBatch() {
    closeBatch(mexBatchMonitor, true);
  }

  /**
   * Executes the current batch of requests and clears its limits.
   */
  void closeBatch() {
    closeBatch(batchMonitor, false);
  }

  /**
   * The proxy runs the batch before the monitor is cleared, both under the monitor lock, so no
   * request can join between the two steps.
   */
  private void closeBatch(BatchMonitor monitor, boolean isMessageBatch) {
    synchronized (monitor) {
      actionsLogger.finer("Executing the current batch in session " + localPushServerProxy.getSessionId());
      if (isMessageBatch) {
        localPushServerProxy.closeMessageBatch();
      } else {
        localPushServerProxy.closeBatch();
      }
      monitor.clear();
    }
  }

  private TableManager getUpdatedTable(ServerUpdateEvent updateEvent) {
    synchronized (tables) {
      return tables.get(updateEvent.getTableCode()); // may be null
    }
  }

  /**
   * reset hands back the discarded sequences; each message without an outcome is reported with a
   * null update and null exception. onEndMessages follows once even when there were no sequences,
   * all under the sequences lock so no enqueue can interleave.
   */
  private void abortPendingMessages() {
    synchronized (sequencesHandler) {
      Iterator<Map.Entry<String, SequenceHandler>> iter = sequencesHandler.reset();
      while (iter.hasNext()) {
        Map.Entry<String, SequenceHandler> entry = iter.next();
        SequenceHandler sequence = entry.getValue();
        for (Iterator seqIter = sequence.iterator(); seqIter.hasNext();) {
          Map.Entry mexEntry = (Map.Entry) seqIter.next();
          MessageManager mex = (MessageManager) mexEntry.getValue();
          if (!mex.hasOutcome()) {
            serverListener.onMessageOutcome(mex, sequence, null, null);
          }
        }
      }
      serverListener.onEndMessages();
    }
  }

  /**
   * Shared by all managers; one daemon timer thread serves every ActivityController.
   */
  private static Timer activityTimer;

  /**
   * Static and synchronized, so concurrent constructors create at most one replacement timer.
   */
  private static synchronized void prepareTimers() {
    if (!checkTimer(activityTimer)) {
      activityTimer = new Timer(true);
    }
  }

  /**
   * Probes the timer by scheduling a no-op task one second ahead; Timer.schedule throws
   * IllegalStateException once the timer is cancelled. A null timer also reports false.
   */
  private static boolean checkTimer(Timer timer) {
    boolean timerOK = false;
    if (timer != null) {
      TimerTask checkTask = new TimerTask() {
        public void run() {
        }
      };
      try {
        timer.schedule(checkTask, 1000L);
        timerOK = true;
      } catch (IllegalStateException exc) {
        // the timer was cancelled: a new one will be created
      }
    }
    return timerOK;
  }

  private void tableUpdate(ServerUpdateEvent updateEvent) {
    TableManager table = getUpdatedTable(updateEvent);
    // An unknown code raises a data error only when the proxy does not report the code as
    // consumed; the result of onUpdate is ignored.
    if (table == null) {
      if (!localPushServerProxy.isTableCodeConsumed(updateEvent.getTableCode())) {
        // no diagnostic information...
        serverListener.onDataError(new PushServerException(1));
      }
    } else {
      serverListener.onUpdate(table, updateEvent);
    }
  }

  private void messageUpdate(ServerUpdateEvent updateEvent) {
    // a multiple discard notification covers a range of messages
    if (updateEvent.getErrorCode() == 39
    ) {
      expandMultipleMessageUpdate(updateEvent);
    } else {
      synchronized (sequencesHandler) {
        // The event is matched to its message by sequence name and progressive; with no such
        // message a data error is raised instead.
        SequenceHandler sequence = sequencesHandler.getSequence(updateEvent.getMessageSequence());
        MessageManager mex = sequence.getMessage(updateEvent.getMessageProg());
        if (mex == null) {
          serverListener.onDataError(new PushServerException(13));
        } else {
          serverListener.onMessageOutcome(mex, sequence, updateEvent, null);
        }
      }
    }
  }

  private void expandMultipleMessageUpdate(ServerUpdateEvent updateEvent) {
    boolean ok = false;
    int skippedMessages = 0;
    try {
      // The error message text carries the count; text that is not a number raises a data error,
      // and a count of zero or less does nothing.
      skippedMessages = Integer.parseInt(updateEvent.getErrorMessage());
      ok = true;
    } catch (NumberFormatException e) {
      serverListener.onDataError(new PushServerException(7));
    }
    if (ok && skippedMessages > 0) {
      // For example, progressive 10 with count 3 produces synthetic events for 8, 9 and 10, each
      // with code 38, sent one by one through messageUpdate.
      int firstProg = updateEvent.getMessageProg() - skippedMessages + 1;
      for (int i = firstProg; i <= updateEvent.getMessageProg(); i++) {
        messageUpdate(new ServerUpdateEvent(updateEvent.getMessageSequence(), i,
            38, "Message discarded"));
      }
    }
  }

  /**
   * Waits for the next event (connection finished or update event). The event is then elaborated.
   * When this method returns, clients can call again the method to wait for the next event.
   * 
   * @return true if this method must be called again. False if the session must be closed.
   * @throws PushLengthException
   *           When this method exits to signal the overflow of the received content
   */
  boolean waitEvent(ActivityController ac)
      throws PushLengthException {
    // A PushServerException is caught by the inner try and the session continues. Connection, end
    // and phase exceptions end the loop with false, and a PushLengthException propagates so the
    // caller rebinds.
    boolean callAgain = true;
    try {
      try {
        ServerUpdateEvent updateEvent = localPushServerProxy.waitUpdate(ac);

        if (updateEvent == null) {
          // A null update returns at once without reporting bytes.
          return callAgain;
        }
        if (updateEvent.isTableUpdate()) {
          tableUpdate(updateEvent);
        } else {
          messageUpdate(updateEvent);
        }
        // Reports only the growth since the previous update: 1000 before and 1250 now gives
        // onNewBytes(250).
        long hereRead = localPushServerProxy.getTotalBytes();
        serverListener.onNewBytes(hereRead - ac.giaLetti);
        ac.giaLetti = hereRead;
      } catch (PushServerException cs) {
        protLogger.log(Level.FINER, "Error in received data", cs);
        sessionLogger.severe("Error while listening for data in session " + localPushServerProxy.getSessionId());
        serverListener.onDataError(cs);
        // session continue.
      }
    } catch (PushConnException cc) {
      streamLogger.log(Level.FINER, "Error in connection", cc);
      sessionLogger.severe("Error while listening for data in session " + localPushServerProxy.getSessionId());
      // end of the session
      callAgain = false;
      serverListener.onFailure(cc);
    } catch (PushEndException ee) {
      streamLogger.log(Level.FINER, "Forced connection end", ee);
      // Logged as severe only if close had not been requested beforehand.
      if (ac.isCloseUnexpected()) {
        sessionLogger.severe("Connection forcibly closed by the Server in session " + localPushServerProxy.getSessionId());
      }
      // end of the session
      callAgain = false;
      serverListener.onEnd(ee.getEndCause());
    } catch (PhaseException pe) {
      sessionLogger.fine("Listening loop closed for session " + localPushServerProxy.getSessionId());
      callAgain = false;
    }

    return callAgain;
  }

  /**
   * Rebinds the session to a new connection.
   * 
   * @return true if resync succeeded
   */
  boolean rebind(ActivityController ac) {
    // Arms the reconnection timeout. Any handled failure returns false, and a PhaseException does
    // so quietly; finally drops the timeout whatever happens.
    boolean rebound = false;
    ac.startConnection(false);
    try {
      localPushServerProxy.resyncSession();
      rebound = true;
    } catch (PushEndException ee) {
      streamLogger.log(Level.FINER, "Forced connection end", ee);
      sessionLogger.severe("Connection forcibly closed by the Server while trying to rebind to session "
          + localPushServerProxy.getSessionId());
      // end of the session
      serverListener.onEnd(ee.getEndCause());
    } catch (PushServerException cs) {
      protLogger.log(Level.FINER, "Error in rebinding to the session", cs);
      sessionLogger.severe("Error while trying to rebind to session " + localPushServerProxy.getSessionId());
      serverListener.onFailure(cs);
    } catch (PushConnException cc) {
      streamLogger.log(Level.FINER, "Error in connection", cc);
      sessionLogger.severe("Error while trying to rebind to session " + localPushServerProxy.getSessionId());
      // end of the session
      serverListener.onFailure(cc);
    } catch (PhaseException pe) {
      sessionLogger.fine("Listening loop closed for session " + localPushServerProxy.getSessionId());
    } finally {
      ac.stopConnection();
    }

    return rebound;
  }

  private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");

  private static Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client.session");

  /**
   * Owns the listening thread and the terminated flag; once terminated is set, later runEvent and
   * resumeSession calls do nothing.
   */
  class SessionActivityManager {

    /**
     * The keepalive watch is armed before the thread starts, so it covers the very first wait.
     */
    void start() {
      activityController.onConnectionReturned();
      sessionLogger.fine("Listening for updates on session " + localPushServerProxy.getSessionId());
      new Thread("Soldanor listening thread") {
        {
          setDaemon(true);
        }

        public void run() {
          runSession();
        }
      }.start();
    }

    /**
     * Volatile because it is set on the listening and rebinding threads and read by onInterrupt
     * from other threads.
     */
    private volatile boolean terminated = false;

    /**
     * Tells the listener of the close only while the loop is still running; it does not set
     * terminated itself.
     */
    private void onInterrupt() {
      if (!terminated) {
        serverListener.onClose();
      }
    }

    /**
     * Returns true while the loop should continue. A PushLengthException passes through to trigger
     * a rebind, and any other Throwable is wrapped with code 12, reported as a failure and ends
     * the loop. When terminated, onClose follows in finally.
     */
    private boolean runEvent() throws PushLengthException {
      boolean callAgain = false;
      if (!terminated) {
        try {
          if (waitEvent(activityController)) {
            callAgain = true;
          } else {
            terminated = true;
          }
        } catch (PushLengthException e) {
          throw e;
        } catch (Throwable e) {
          terminated = true;
          PushServerException ex = new PushServerException(12, e);
          protLogger.log(Level.FINER, "Error in received data", e);
          sessionLogger.severe("Unrecoverable error while listening to data in session "
              + localPushServerProxy.getSessionId());
          serverListener.onFailure(ex);
        } finally {
          if (terminated) {
            serverListener.onClose();
          }
        }
      }
      return callAgain;
    }

    /**
     * Waits the holding time first; an interrupt just cuts the wait short. A successful rebind
     * re-arms keepalives through onConnectionReturned, and a failed one terminates the loop and
     * notifies onClose.
     */
    private boolean resumeSession(long holdingMillis) {
      boolean success = false;
      if (!terminated) {
        if (holdingMillis > 0) {
          try {
            Thread.sleep(holdingMillis);
          } catch (InterruptedException e) {
            // ignore
          }
        }

        try {
          if (rebind(activityController)) {
            activityController.onConnectionReturned();
            success = true;
          } else {
            terminated = true;
          }
        } catch (Throwable e) {
          terminated = true;
          PushServerException ex = new PushServerException(12, e);
          protLogger.log(Level.FINER, "Error in received data", e);
          sessionLogger.severe("Unrecoverable error while trying to rebind to session "
              + localPushServerProxy.getSessionId());
          serverListener.onFailure(ex);
        } finally {
          if (terminated) {
            serverListener.onClose();
          }
        }
      }
      return success;
    }

    /**
     * Without an async stream, the loop blocks on this thread and calls runEvent until it returns
     * false, rebinding after each length exception until a rebind fails. With one, the proxy's
     * stream calls consume for each line and stops when it returns false.
     */
    private void runSession() {
      HttpProvider.AsyncStream stream;
      if ((stream = localPushServerProxy.getAsyncStream()) == null) {
        for (;;) {
          try {
            while (runEvent()) {
            }
            break;
          } catch (PushLengthException e) {
            if (!resumeSession(e.getHoldingMillis())) {
              break;
            }
          }
        }
      } else {
        stream.startAsync(new HttpProvider.LineConsumer() {
          public boolean consume() {
            try {
              return runEvent();
            } catch (PushLengthException e) {
              // The rebind runs on a new daemon thread and then calls runSession again to pick up
              // the new connection's stream. Returning false stops the old stream from consuming.
              new Thread("Soldanor rebinding thread") {
                {
                  setDaemon(true);
                }

                public void run() {
                  if (resumeSession(e.getHoldingMillis())) {
                    runSession();
                  }
                }
              }.start();
              return false;
            }
          }
        });
      }
    }
  }

  /**
   * A field initializer, so it exists before the constructor body runs and is available to close
   * and to the timeout handlers.
   */
  private final SessionActivityManager myActivity = new SessionActivityManager();

}
