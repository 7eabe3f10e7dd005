/*
 * Keeps one streaming session with the server open by driving a PushServerTranslator.
 * connectForSession opens the connection and startSession reads the server's answer, then stores
 * the streams and session info and clears the closed flag. After that, each control, subscription
 * and MPN request is wrapped in check() calls, waitUpdate reads and parses pushed lines,
 * resyncSession swaps in a freshly bound stream, and dispose tears everything down. All instance
 * state is read and written under the instance lock, while blocking I/O runs outside it. Stream
 * closing and the server-side destroy request each run on their own thread.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A proxy used to communicate with the Push Server through the server translator.
 * 
 * The fields of the instance (streams, session info, totalBytes,
 * streamCompleted and "closed") are accessed while synchronized on the instance.
 * The "closed" variable turns from true to false when a session is started
 * and back to true when the session is disposed; once a thread finds it true,
 * it knows someone else has closed the session proxy.
 * Old streams are closed on a separate thread.
 */
class PushServerProxy {
  
  /**
   * Last table code handed out. It is static, so codes are unique across every proxy in the
   * process, and it is read or changed only while holding the codes lock.
   */
  static private int currCode = 0;
  static private Object codes = new Object();
  
  static private Logger streamLogger = Logger.getLogger("com.soldanor.ls_client." +
      "stream");
  static private Logger sessionLogger = Logger.getLogger("com.soldanor.ls_client." +
      "session");
  static private Logger protLogger = Logger.getLogger("com.soldanor.ls_client." +
      "protocol");
  
  /////////////////////////////////////////////////////////
  //   -------- data about the session started --------  //
  /////////////////////////////////////////////////////////
  
  static class PushServerProxyInfo {
    public final String sessionId;
    public final String controlAddress;
    public final String rebindAddress;
    public final long keepaliveMillis;
    public final String controlLink;
    
    /**
     * The parameter order (controlLink before keepaliveMillis) differs from the field order, so
     * callers must pass arguments by this signature, not by field layout.
     */
    public PushServerProxyInfo(String sessionId, String controlAddress, String rebindAddress, String controlLink, long keepaliveMillis) {
      this.sessionId = sessionId;
      this.controlAddress = controlAddress;
      this.rebindAddress = rebindAddress;
      this.keepaliveMillis = keepaliveMillis;
      this.controlLink = controlLink;
    }
    
    /**
     * controlLink is not included in this text.
     */
    public String toString() {
      return "[ Session ID: " + sessionId + " - Control Address to be used: " + controlAddress + " - Rebind Address to be used: " + rebindAddress + " - Keepalive millis: " + keepaliveMillis + "]";
    }
  }
  /**
   * Null until startSession succeeds, and not cleared by dispose; the unsynchronized getters below
   * dereference it, so they must only be called after a session has started.
   */
  private PushServerProxyInfo serverInfo = null;
  
  /////////////////////////////////////////////////////////
  //   -------------- the translator  --------------     //
  /////////////////////////////////////////////////////////
  
  private final PushServerTranslator serverTranslator;
  
  /////////////////////////////////////////////////////////
  //   ------ the streams open for the session  -----     //
  /////////////////////////////////////////////////////////
  
  private InputStream pushLowLevelStream = null;
  /**
   * Line reader over pushLowLevelStream: either the AsyncStream's own reader or a new MyLineReader
   * with an 8192 buffer.
   */
  private MyLineReader pushStream = null;
  
  /////////////////////////////////////////////////////////
  //   ----------  state and statistics ------------     //
  /////////////////////////////////////////////////////////
  
  private boolean streamCompleted = false;
  private boolean closed = true;  // will be set to false as soon as the session is started
  /**
   * Grows by line length plus 2 for each parsed line in waitUpdate; it is not reset by resync or
   * dispose, so it accumulates over rebinds.
   */
  private long totalBytes = 0;
  
  synchronized long getTotalBytes() {
    return totalBytes;
  }
  
  String getSessionId() {
    return serverInfo.sessionId;
  }
  
  public String getControlLink() {
    return serverInfo.controlLink;
  }
  
  long getKeepaliveMillis() {
    return serverInfo.keepaliveMillis;
  }
  
  /**
   * Returns null when the session stream is a plain InputStream rather than an AsyncStream.
   */
  HttpProvider.AsyncStream getAsyncStream() {
    return pushLowLevelStream instanceof HttpProvider.AsyncStream ? (HttpProvider.AsyncStream) pushLowLevelStream : null;
  }

  /////////////////////////////////////////////////////////
  //   -------------- public methods -----------------    //
  /////////////////////////////////////////////////////////
  
  PushServerProxy(ConnectionInfo connInfo) throws PushConnException {
    serverTranslator = new PushServerTranslator(connInfo);
  }
  
  /**
   * Only opens the connection; the returned stream must be handed to startSession to become the
   * session stream. If a session is already open (closed is false) when the call returns, the new
   * connection is unwanted, so it is closed here and a PhaseException is thrown instead.
   */
  InputStream connectForSession()
  throws PushConnException, PhaseException, PushServerException, PushUserException {
    sessionLogger.fine("Connecting for a new session");
    InputStream lowLevelStream;
    boolean mustBeClosed;
    
    try {
      lowLevelStream = serverTranslator.callSession();
    }
    catch (PushConnException e) {
      sessionLogger.fine("Unsuccessful connection for new session");
      sessionLogger.log(Level.FINER, "Unsuccessful connection for new session", e);
      throw e;
    }
    
    synchronized (this) {
      mustBeClosed = !closed;
    }
    
    if (mustBeClosed) {
      sessionLogger.fine("Connection started but no longer requested");
      
      try {
        streamLogger.finer("Closing stream connection");
        lowLevelStream.close();
      }
      catch (Throwable e) {
        streamLogger.log(Level.FINER, "Error closing the stream connection", e);
      }
      
      throw new PhaseException();
    }
    
    return lowLevelStream;
  }

  /**
   * Reads the answer and session id outside the lock, because these are blocking reads. The result
   * is installed only if no other session is open. A PushEndException during the handshake is
   * rethrown as PushServerException(7); PushServerException and PushUserException pass through
   * unchanged.
   */
  void startSession(InputStream lowLevelStream)
  throws PushConnException, PhaseException, PushServerException, PushUserException {
    sessionLogger.fine("Starting new session");
    PushServerProxyInfo newInfo;
    MyLineReader stream;
    
    try {
      if (lowLevelStream instanceof HttpProvider.AsyncStream) {
        stream = ((HttpProvider.AsyncStream) lowLevelStream).getLineReader();
      }
      else {
        stream = new MyLineReader(lowLevelStream, 8192);
      }
      
      serverTranslator.checkAnswer(stream);
      newInfo = serverTranslator.readSessionId(stream);
    }
    catch (PushEndException e) {
      throw new PushServerException(7);
    }
    catch (PushConnException e) {
      sessionLogger.fine("Unsuccessful start of new session");
      sessionLogger.log(Level.FINER, "Unsuccessful start of new session", e);
      throw e;
    }
    
    boolean mustBeClosed = false;
    
    // Installing the streams and clearing closed in one locked step keeps check() from ever seeing
    // an open session with stale streams.
    synchronized (this) {
      if (closed) {
        this.pushLowLevelStream = lowLevelStream;
        this.pushStream = stream;
        streamCompleted = false;
        this.serverInfo = newInfo;
        closed = false;
      }
      else {
        mustBeClosed = true;
      }
    }
    
    // The unwanted session is both closed locally and destroyed on the server, because newInfo is
    // passed as the session to destroy.
    if (mustBeClosed) {
      sessionLogger.fine("Session started but no longer requested");
      disposeStreams(lowLevelStream, stream, newInfo);
      throw new PhaseException();
    }
    
    sessionLogger.fine("Started session " + serverInfo.sessionId);
  }
  
  /**
   * Pre-increments, so the first code is 1; three calls yield 1, 2, 3.
   */
  SubscribedTableKey getTableCode() {
    synchronized (codes) {
      currCode++;
      Integer val = new Integer(currCode);
      return new SubscribedTableKey(val); 
    }
  }

  /**
   * True only for codes from 1 to the last issued; with currCode at 3, 0 gives false, 3 gives
   * true, 4 gives false.
   */
  boolean isTableCodeConsumed(Integer tableCode) {
    synchronized (codes) {
      int val = tableCode.intValue();
      return (val > 0 && val <= currCode);
    }
  }

  /////////////////////////////////////////////////////////
  //   session-related requests to the Server  ----      //
  /////////////////////////////////////////////////////////
  
  void sendMessage(String message)
  throws PhaseException, PushConnException, PushServerException, PushUserException {
    // The translator call runs without the lock, so the session may be disposed meanwhile; the
    // second check turns that into a PhaseException even if the request itself succeeded. The same
    // bracketing is used by every request method below.
    check();
    serverTranslator.callSendMessageRequest(serverInfo, message);
    check();    
  }
  
  void requestSendMessage(MessageManager manager, int progr, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    check();
    // The progressive number is sent as its decimal string.
    serverTranslator.callGuaranteedSendMessageRequest(serverInfo, String.valueOf(progr), manager, monitor);
    check();
  }
  
  /**
   * A refused request is reported as a PushServerException.
   */
  void requestNewConstraints(ConnectionConstraints connConstraints)
  throws PhaseException, PushConnException, PushServerException {
    check();
    try {
      serverTranslator.callConstrainRequest(serverInfo, connConstraints);
    }
    catch (PushUserException e) {
      protLogger.log(Level.FINER, "Refused constraints request", e);
      // Callers of this method see a refusal only as PushServerException(9), after it is logged at
      // FINER.
      throw new PushServerException(9);
    }
    check();
  }
  
  void requestSubscr(TableManager table, SubscribedTableKey subscrKey,
                     BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    String tableCode = subscrKey.getKeyValue().toString();
    check();
    serverTranslator.callTableRequest(serverInfo, tableCode, table, monitor);
    check();
  }
  
  void requestItemsSubscr(VirtualTableManager table,
                     SubscribedTableKey[] keys,
                     BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    String[] tables = new String[keys.length];
    
    for (int i = 0; i < keys.length; i++) {
      tables[i] = keys[i].getKeyValue().toString();
    }
    
    check();
    serverTranslator.callItemsRequest(serverInfo, tables, table, monitor);
    check();
  }
  
  void constrainSubscrs(SubscribedTableKey[] subscrKeys,
                        SubscriptionConstraints subscrConstraints)
  throws PhaseException, PushConnException, PushServerException, SubscrException {
    String[] tableIds = new String[subscrKeys.length];
    
    for (int i = 0; i < subscrKeys.length; i++){
      tableIds[i] = subscrKeys[i].getKeyValue().toString();
    }
    
    check();
    try {
    serverTranslator.callReconf(serverInfo,
                                     tableIds, subscrConstraints);
    }
    catch (PushUserException e) {
      // Server error 13 is mapped to PushServerException(14) without logging; any other refusal is
      // logged and mapped to code 9.
      if (e.getErrorCode() == 13) {
        throw new PushServerException(14);
      }
      else {
        protLogger.log(Level.FINER, "Refused reconf request", e);
        throw new PushServerException(9);
      }
    }
    check();
  }
  
  void delSubscrs(SubscribedTableKey[] subscrKeys,
                  BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, SubscrException {
    // Each key's value is sent as its toString form, in the same order as subscrKeys.
    String[] tableCodes = new String[subscrKeys.length];
    
    for (int i = 0; i < subscrKeys.length; i++) {
      tableCodes[i] = subscrKeys[i].getKeyValue().toString();
    }
    
    check();
    try {
      serverTranslator.callDelete(serverInfo, tableCodes, monitor);
    }
    catch (PushUserException e) {
      protLogger.log(Level.FINER, "Refused delete request", e);
      throw new PushServerException(9);
    }
    check();    
  }
  
  /////////////////////////////////////////////////////////
  //       MPN-related requests to the Server            //
  /////////////////////////////////////////////////////////
  
  //the following methods are almost transparent proxies.
  
  MpnKey requestActivate(MpnInfo mpnInfo, boolean coalescing,
                         SubscribedTableKey subscrKey, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    String subId = subscrKey.getKeyValue().toString();
    
    check();
    // The MPN key comes from the translator and is returned only if the session is still open
    // after the call.
    MpnKey subKey = serverTranslator.callMpnActivateRequest(serverInfo, subId, mpnInfo, coalescing, monitor);
    check();
    
    return subKey;
  }
  
  void requestModify(MpnKey subKey, MpnInfo mpnInfo,
                     SubscribedTableKey subscrKey, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    String subId = subscrKey.getKeyValue().toString();
    
    check();
    serverTranslator.callMpnModifyRequest(serverInfo, subId, subKey, mpnInfo, monitor);
    check();
  }
  
  /**
   * Deactivates by status and returns the keys the translator reports; the overload below
   * deactivates a single key.
   */
  List<MpnKey> requestDeactivate(MpnSubscriptionStatus status, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    check();
    List<MpnKey> ret = serverTranslator.callMpnDeactivateRequest(serverInfo, status, monitor);
    check();
    return ret;
  }
  
  void requestDeactivate(MpnKey subKey, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    check();
    serverTranslator.callMpnDeactivateRequest(serverInfo, subKey, monitor);
    check();
  }
  
  /**
   * Inquires by status for a map of keys to info; the overload below inquires about a single key.
   */
  Map<MpnKey,MpnInfo> requestInquire(MpnSubscriptionStatus status, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    check();
    Map<MpnKey,MpnInfo> ret = serverTranslator.callMpnInquireRequest(serverInfo, status, monitor);
    check();
    return ret;
  }
  
  MpnInfo requestInquire(MpnKey subKey, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    check();
    MpnInfo ret = serverTranslator.callMpnInquireRequest(serverInfo, subKey, monitor);
    check();
    return ret;
  }
  
  MpnStatusInfo requestInquireStatus(MpnKey subKey, BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    check();
    MpnStatusInfo ret = serverTranslator.callMpnInquireStatusRequest(serverInfo, subKey, monitor);
    check();
    return ret;
  }
  
  MpnRegistrationIdChangeInfo requestChangeRegistrationId(BatchMonitor monitor)
  throws PhaseException, PushConnException, PushServerException, PushUserException, SubscrException {
    check();
    MpnRegistrationIdChangeInfo ret = serverTranslator.callMpnChangeRegistrationIdRequest(serverInfo, monitor);
    check();
    return ret;
  }
  
  
  /////////////////////////////////////////////////////////
  //   ------------------ Resync  ------------------     //
  /////////////////////////////////////////////////////////
  
  /**
   * If disposed by another thread, the streams are closed
   * in this method. The method also raises a PhaseException.
   */
  void resyncSession()
  throws PhaseException, PushConnException, PushServerException, PushEndException {
    // Fails fast with a PhaseException if no session is open, before any rebind request is made.
    check();
    sessionLogger.fine("Rebinding session " + serverInfo.sessionId);
    
    InputStream lowLevelStream = null;
    boolean answered = false;
    MyLineReader reader;
    PushServerProxyInfo newInfo;
    
    try {
      // The rebind uses the current session info and passes null as the second argument.
      lowLevelStream = serverTranslator.callResync(serverInfo, null);
      
      if (lowLevelStream instanceof HttpProvider.AsyncStream) {
        reader = ((HttpProvider.AsyncStream) lowLevelStream).getLineReader();
      }
      else {
        reader = new MyLineReader(lowLevelStream, 8192);
      }
      
      serverTranslator.checkAnswer(reader);
      newInfo = serverTranslator.readSessionId(reader);
      answered = true;
    }
    catch (PushUserException e) {
      sessionLogger.fine("Refused resync request" + serverInfo.sessionId);
      protLogger.log(Level.FINER, "Refused resync request", e);
      throw new PushServerException(9);
    }
    catch (PushConnException e) {
      sessionLogger.fine("Unsuccessful rebinding of session " + serverInfo.sessionId);
      sessionLogger.log(Level.FINER, "Unsuccessful rebinding of session " + serverInfo.sessionId, e);
      throw e;
    }
    finally {
      // The new connection is closed whenever the answer was not fully read, covering refusal,
      // connection failure and any other exception from checkAnswer or readSessionId.
      if (!answered && lowLevelStream != null) {
        try {
          streamLogger.finer("Closing stream connection");
          lowLevelStream.close();
        }
        catch (Throwable e) {
          streamLogger.log(Level.FINER, "Error closing the stream connection", e);
        }
      }
    }
    
    boolean mustBeClosed;
    synchronized (this) {
      // Calls dispose while already holding the lock, which is reentrant. With false, dispose
      // closes the old streams asynchronously but keeps closed false, does not abort batches and
      // sends no destroy request, so the session continues on the new stream.
      if (!closed) {
        // the original streams are closed only once the new ones are open
        dispose(false);
        this.pushLowLevelStream = lowLevelStream;
        this.pushStream = reader;
        streamCompleted = false;
        this.serverInfo = newInfo;
        mustBeClosed = false;
      }
      else {
        mustBeClosed = true;
      }
    }

    // Here the session was disposed during the rebind, so only the new streams are closed; no
    // destroy request is sent, unlike startSession.
    if (mustBeClosed) {
      sessionLogger.fine("Rebind successful but no longer requested");

      disposeStreams(lowLevelStream, reader, null);

      throw new PhaseException();
    }

    sessionLogger.fine("Rebind successful on session " + serverInfo.sessionId);
  }
  
  /**
   * @param activityController  notified of activity and told when keepalives must stop
   * @return the line read from the stream
   * @throws PushConnException
   * @throws PushEndException
   * @throws PushServerException
   * @throws PushLengthException
   */
  private String waitCommand(ServerManager.ActivityController activityController)
  throws PhaseException, PushConnException, PushServerException, PushLengthException, PushEndException {
    // Only the stream reference is taken under the lock. The blocking read happens outside it, so
    // dispose can proceed and close the stream, which unblocks the reader.
    MyLineReader closingStream;
    
    synchronized (this) {
      check();
      closingStream = pushStream;
    }
    
    try {
      String command = serverTranslator.waitCommand(closingStream);
      // Activity is reported after every successful read, including one that returns null at
      // stream end.
      activityController.onActivity();
      return command;
    }
    catch (PushEndException e) {
      // Marking the stream as completed makes a later dispose skip the server destroy request. If
      // the session was closed meanwhile, check throws a PhaseException in place of the original
      // exception.
      synchronized (this) {
        check();
        streamCompleted = true;
      }
      throw e;
    }
    catch (PushLengthException e) {
      // Unlike the other failures, a length error does not mark the stream as completed.
      check();
      //stop keepalives before rethrowing
      activityController.stopKeepalives();
      throw e;
    }
    catch (PushConnException e) {
      synchronized (this) {
        check();
        streamCompleted = true;
      }
      throw e;
    }
  }
  
  /////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////
  // reading methods
  /////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////
  
  /**
   * Reads a line from the stream and parses it into an event.
   * @param activityController notified of activity and told when keepalives must stop
   * @return the parsed event, or null if no line was read
   * @throws PushEndException
   * @throws PushLengthException
   * @throws PushConnException
   * @throws PushServerException if the line cannot be parsed
   * @throws PhaseException if the session has been closed
   */
  ServerUpdateEvent waitUpdate(ServerManager.ActivityController activityController)
  throws PushConnException, PushServerException, PhaseException, PushLengthException, PushEndException {
    // Ensures a closed session is reported as a PhaseException before any blocking read is
    // attempted.
    check();
    ServerUpdateEvent ret;
    
    String fullLine = waitCommand(activityController);
    
    if (fullLine == null) {
      ret = null; // stream end has arrived
    }
    else {
      try {
        // Parser failures other than PushServerException are wrapped as PushServerException(12)
        // with the cause attached.
        ret = serverTranslator.parsePushData(fullLine);
      }
      catch (PushServerException e) {
        throw e;
      }
      catch (Exception e) {
        throw new PushServerException(12, e);
      }
      
      synchronized (this) {
        // For example, a 40-character line adds 42, counting the CR LF terminator that the reader
        // strips.
        totalBytes += fullLine.length() + 2; // CR LF
      }
      
      // If the session was closed while parsing, the parsed event is discarded and a
      // PhaseException is thrown instead.
      check();
    }
    
    return ret;
  }
  
  // closes the streams and, if requested, the session
  void dispose(boolean sendDestroyRequest) {
    // Snapshots and clears the stream fields under the lock, then closes them outside it so no
    // thread blocks on I/O while holding the monitor. Only the first dispose with true has any
    // effect; later calls just log. serverInfo is kept, so its id remains readable afterwards.
    boolean alreadyClosed;
    
    InputStream lowLevelStream = null;
    MyLineReader stream = null;
    PushServerProxyInfo session = null;
    boolean eos = false;
    
    synchronized (this) {
      alreadyClosed = closed;

      if (!alreadyClosed) {
        lowLevelStream = pushLowLevelStream;
        stream = pushStream;
        eos = streamCompleted;
        session = serverInfo;
        
        pushLowLevelStream = null;
        pushStream = null;
        streamCompleted = false;

        if (sendDestroyRequest) {
          // !sendDestroyRequest means that the session
          // is being rebound, so this instance will not be closed
          closed = true;
          // Pending batches are aborted only on a real close, not on a rebind.
          serverTranslator.abortBatches();
        }
      }
    }
    
    if (!alreadyClosed) {
      // a session closed without eos must be destroyed on the server
      if (sendDestroyRequest && !eos) {
        // A destroy request is sent only on a real close when the stream had not already ended;
        // for example, after a PushConnException in waitCommand no destroy is sent.
        disposeStreams(lowLevelStream, stream, session);
      }
      else {
        disposeStreams(lowLevelStream, stream, null);
      }
    }
    else {
      // Reads serverInfo without the lock, only for logging.
      sessionLogger.fine("Session " + (serverInfo != null ? getSessionId() : null) + " already terminated");
    }
  }
  
  /**
   * Closing runs on a new thread so the caller never blocks on a slow close. The raw stream is
   * closed first, then the reader, each failure being logged. On Dalvik, a NumberFormatException
   * or NullPointerException from close is only logged; elsewhere it is rethrown and ends that
   * thread.
   */
  private void disposeStreams(final InputStream toClose1,
                              final MyLineReader toClose2,
                              PushServerProxyInfo toClose3) {
    new Thread("Connection close activity") {
      public void run() {
        try {
          toClose1.close();
        }
        catch (IOException e) {
          streamLogger.log(Level.FINER, "Error closing the connection", e);
        }
        catch (NumberFormatException e) {
          if (isDalvik()) {
            streamLogger.log(Level.FINER, "Error closing the connection (NFE, Dalvik bug?)", e);
          }
          else {
            throw e;
          }
        }
        catch (NullPointerException e) {
          if (isDalvik()) {
            streamLogger.log(Level.FINER, "Error closing the connection (NPE, Dalvik bug?)", e);
          }
          else {
            throw e;
          }
        }
        catch (Throwable e) {
          streamLogger.log(Level.FINER, "Unexpected error closing the connection", e);
        }
        
        try {
          streamLogger.finer("Closing stream connection");

          toClose2.close();
        }
        catch (IOException e) {
          streamLogger.log(Level.FINER, "Error closing the stream connection", e);
        }
        catch (NumberFormatException e) {
          if (isDalvik()) {
            streamLogger.log(Level.FINER, "Error closing the connection (NFE, Dalvik bug?)", e);
          }
          else {
            throw e;
          }
        }
        catch (NullPointerException e) {
          if (isDalvik()) {
            streamLogger.log(Level.FINER, "Error closing the connection (NPE, Dalvik bug?)", e);
          }
          else {
            throw e;
          }
        }
        catch (Throwable e) {
          streamLogger.log(Level.FINER, "Unexpected error closing the stream connection", e);
        }
      }
    }.start();
    
    // The server-side destroy runs on its own ServerSessionDestroy thread, independently of the
    // stream closing.
    if (toClose3 != null) {
      new ServerSessionDestroy(toClose3).start();
    }
  }
  
  /**
   * Compares java.vm.name with "Dalvik"; if the property cannot be read due to a
   * SecurityException, the answer is false.
   */
  boolean isDalvik() {
    String vendor = null;
    
    try {
      vendor = System.getProperty("java.vm.name");
    }
    catch (SecurityException e) {
      // leave it undetermined
    }
    
    return (vendor != null ? vendor.equals("Dalvik") : false);
  }
  
  /////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////
  //    Utility methods
  /////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////
  
  void startBatch()
  throws PhaseException {
    // Check and batch start share one lock hold, so a batch is started only for an open session
    // and with the current serverInfo.
    synchronized (this) {
      check();
      serverTranslator.startControlBatch(serverInfo);
    }
  }
  
  void startMessageBatch()
  throws PhaseException {
    synchronized (this) {
      check();
      serverTranslator.startMessageBatch(serverInfo);
    }
  }
  
  /**
   * Closing a batch needs no open session, so it still works after dispose.
   */
  void closeBatch() {
    serverTranslator.closeControlBatch();
  }
  
  void closeMessageBatch() {
    serverTranslator.closeMessageBatch();
  }
  
  /**
   * Throws a PhaseException if the session is closed;
   * does not modify any field.
   */
  private void check() throws PhaseException {
    // Every request path relies on this check, since closed starts true and is cleared only by
    // startSession.
    synchronized (this) {
      if (closed) {
        throw new PhaseException();
      }
    }
  }
  
  private class ServerSessionDestroy extends Thread {
    private PushServerProxyInfo closingServerInfo;
    
    ServerSessionDestroy(PushServerProxyInfo closingServerInfo) {
      this.closingServerInfo = closingServerInfo;
    }
    
    /**
     * Failures of the destroy request are ignored; the session is already gone locally.
     */
    public void run() {
      try {
        serverTranslator.callDestroyRequest(closingServerInfo);
      } catch (PushServerException e) {
      } catch (PushUserException e) {
      } catch (PushConnException e) {
      }
    }
  }
  
}
