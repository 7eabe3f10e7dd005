package com.soldanor.ls_client;

import android.content.Context;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationException;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;
import com.soldanor.ls_client.mpn.MpnSubscription;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Session opening object.<BR>
 * Opens and closes the connection with the Server, manages table
 * subscriptions, message sending, request batching and MPN subscriptions
 * for the current session.<BR>
 * The session-related methods can be called only after the
 * {@link LSClient#openConnection(ConnectionInfo, ConnectionListener) openConnection}
 * method; if no connection is active, they either do nothing or throw a
 * SubscrException. Methods on an object can be called by different threads.
 * The object may be reused after the
 * {@link LSClient#closeConnection() closeConnection} method.
 */
public class LSClient {
  
  static {
    //activate Mpn by default
    registrar = MpnGCMRegistrar.getInstance();
    jsonTranslator = new MpnJsonTranslator();
  }
  
  private static Logger  actionsLogger =
    Logger.getLogger("com.soldanor.ls_client.actions");
  
  //active listener and manager, if no subclient is used
  private ServerManager      connManager;
  private ConnectionListener connListener;
  
  //listener associated with the active manager
  private MyServerListener   asyncListener;
  
  //synchronization object: access to 
  //subClient, connManager, connListener, asyncListener, phase
  //is synchronized over stateMutex
  private final Object stateMutex = new Object();
  /**
   * Starts at 0 and only grows. Compared for equality only, never ordered.
   */
  private int          phase = 0;
    
  //connection info of the session used for the last MPN operations
  private ConnectionInfo lastConnInfoUsedForMpn;
  
  //may contain a subclient used to perform a stream-sense session
  private LSClient subClient = null;

  //MpnClient to notify the GCM registrar
  private MpnClient myClient = null;
  
  private boolean sendMessageAutoBatchingEnabled = true;
  
  //internal cache for MPN subscriptions
  private final Map<MpnKey, MpnSubscriptionImpl> mpnSubscriptions = new HashMap<MpnKey, MpnSubscriptionImpl>();
  
  
  /**
   * Every instance, including the internal Stream Sense and polling sub-clients, creates its own
   * MpnClient. Each is added to and removed from the registrar separately.
   */
  public LSClient() {
    // MpnClient to register to the GCM registrar
    myClient = new MpnClient() {
      public MpnRegistrationIdChangeInfo changeMpnRegistrationId() throws SubscrException, PushServerException, PushUserException, PushConnException {
        ServerManager  connManager = LSClient.this.getConnManager();
        try {
            // Fails with SubscrException when no session is open, including when the session
            // closes during the request.
            return connManager.changeMpnRegistrationId(false);
        } catch (PhaseException pe) {
          throw new SubscrException("Connection closed");
        }
      }        
    };
  }
 
  /**
   * Opens a connection to the Server.<BR>
   * Any connection previously opened by this object is closed first.
   * If Stream Sense is enabled and polling is not requested, a streaming
   * connection is tried first and, if it does not succeed, a polling
   * connection is opened instead.
   * 
   * @param  connInfo a ConnectionInfo object containing the parameters for
   *         the request; it is copied, so it can be reused after the call.
   * @param  listener a listener for all the events related to the connection.
   * @exception PushConnException If a network error is encountered trying to
   *            perform the operation.
   * @exception PushServerException If the request is refused by the Server.
   * @exception PushUserException If the request is refused by the Server
   *            for a user-related reason.
   */
  public void openConnection(ConnectionInfo connInfo,
                             ConnectionListener listener)
              throws PushConnException, PushServerException,
                     PushUserException {

    // Every open and every close increments phase under stateMutex. myPhase stays equal to phase
    // only while no close or newer open has happened since this call started. Each later check
    // against it decides whether the work done here is still wanted.
    final int myPhase;
    synchronized(stateMutex) {
        closeConnection();
        // closeConnection has already incremented phase once, so this second increment gives this
        // call a value no earlier open can hold.
        myPhase = ++phase;
    }
    // The clone is the only ConnectionInfo changed below (isPolling for the fallback), so the
    // caller's object is never touched.
    connInfo = (ConnectionInfo) connInfo.clone();
    
    // The MPN cache survives a reconnection only if the server URL, adapter and user all equal
    // those of the first session that made an MPN request. If nothing was cached from an MPN
    // request yet, or any of them differs, the cache is emptied.
    boolean myclose = false;
    synchronized (this) {
      //check invalidation cached information -  only with same info tolerated
      if (lastConnInfoUsedForMpn != null) {
        // pushServerUrl is dereferenced directly, so it must be non-null. adapter and user may be
        // null, and they match only when both sides are null.
        boolean same = connInfo.pushServerUrl.equals(lastConnInfoUsedForMpn.pushServerUrl);

        if (connInfo.adapter != null)
          same = same && connInfo.adapter.equals(lastConnInfoUsedForMpn.adapter);
        else
          same = same && (lastConnInfoUsedForMpn.adapter == null);
        
        if (connInfo.user != null)
          same = same && connInfo.user.equals(lastConnInfoUsedForMpn.user);
        else
          same = same && (lastConnInfoUsedForMpn.user == null);
        
        if (!same) {
          lastConnInfoUsedForMpn = null;
          myclose = true;
        }
      } else {
        myclose = true;
      }
    }
    if (myclose) {
      //cancel cached subscriptions
      List<MpnSubscriptionImpl> subListToCancel = new ArrayList<MpnSubscriptionImpl>();
      // Entries are collected under the map lock and detached afterwards. This way the map lock
      // and a descriptor's lock are never held together, which is the same order the MPN methods
      // below follow.
      synchronized (mpnSubscriptions) {
        subListToCancel.addAll(mpnSubscriptions.values());
        mpnSubscriptions.clear();
      }
      for (MpnSubscriptionImpl currSub : subListToCancel) {
        //detach from this client without clashing with update events
        synchronized (currSub) {
          currSub.setClient(null);
        }
      }
    }
    
    // Stream Sense applies only when it is enabled and polling was not asked for. The sub-clients
    // below are opened with it off or with polling on, so the recursion always ends in the
    // standard branch.
    if (!connInfo.enableStreamSense || connInfo.isPolling) {
      //standard open connection
      
      //Create a manager and initialize the connection
      MyServerListener asyncListener = new MyServerListener(this, listener, myPhase);
      // If the constructor or connect throws, the listener still receives onClosed(null) and
      // onEndMessages before the exception propagates.
      boolean ok = false;
      ServerManager manager;
      try {
        manager = new ServerManager(connInfo, asyncListener);
        manager.connect();
        ok = true;
      } finally {
        if (!ok) {
          asyncListener.onClosed(null);
          asyncListener.onEndMessages();
        }
      }

      //Register the manager only if not interrupted
      synchronized(stateMutex) {
        // A close or another open ran while connecting. The new manager is closed here and never
        // registered, and the caller's listener still gets the closure.
        if (myPhase != phase) {
          //already closed, cancel all
          closeFlushing(manager, asyncListener, listener);
          return;
        }
        connListener = listener;
        this.asyncListener = asyncListener;
        connManager  = manager;
      }
      
      //start the connection
      manager.start();
      // The registrar learns of this client only after the manager is registered and started. The
      // matching removal is in closeConnection, on the branch that owns a manager directly.
      if (registrar != null) {//if Mpn is enabled
        assert myClient != null;
        registrar.addConnectedClient(myClient);//connected for real, unregister upon closing
      }
      
    } else {
      //Stream Sense
      
      //Create a subclient and a listener that will read the whole result for streaming
      final LSClient       testClient = new LSClient();
      //allows asynch abort of the connection
      final ExtConnectionListener myListener = new ExtConnectionListener(listener);
      // The probe copy has Stream Sense off, so the test client takes the standard path. It has
      // its own clone, so the polling fallback below can still set isPolling on connInfo.
      final ConnectionInfo mySubInfo = (ConnectionInfo) connInfo.clone();
      mySubInfo.enableStreamSense = false;
      
      //start a waiting thread test if the streaming can work
      Thread th = new Thread() {
        // Exceptions are swallowed because waitStreamingTimeoutAnswer reports the outcome. A
        // failure here shows up there as a failed attempt.
        public void run() {
          try {
            testClient.openConnection(mySubInfo, myListener);
          } catch (Exception e) {
            //the outcome is observed through myListener
          }
        }
        
      };
      th.start();
      
      //wait for a streaming response
      boolean failed = myListener.waitStreamingTimeoutAnswer();
      // A true result means streaming did not answer in time or failed. The caller's thread blocks
      // in the wait above until then.
      if (!failed) {
        //streaming started, accepts it and connect using this connection
        
        //save the connection or close
        synchronized(stateMutex) {
          // If the session was closed while the probe was pending, it is discarded. Closing may
          // block, so it runs on its own thread and this method returns at once.
          if (myPhase != phase) {
            //abort the connection
            myListener.abort();
            //close connection: this may be blocking: execute in separate thread
            asynchCloseConnection(testClient);
            return;
          }
          //register along with its phase
          subClient = testClient;
        }
        //start the output phase with the attached listener
        myListener.flushAndStart();
        
      } else {
        //Streaming not started: abort the connection
        myListener.abort();
        //and close the failed connection
        asynchCloseConnection(testClient);
        
        //open a polling connection
        synchronized(stateMutex) {
          if (myPhase != phase) {
            //already closed, interrupt
            return;
          }
        }
        
        //polling status
        LSClient pollingClient = new LSClient();
        
        //set poll
        connInfo.isPolling = true;        
        
        // With isPolling set, the polling client takes the standard branch. Any exception from it
        // propagates to the caller, and subClient is then left unset.
        pollingClient.openConnection(connInfo , listener);

        // The polling open can take long; a close that happened meanwhile shows up as a changed
        // phase, and the new client is then closed asynchronously instead of registered.
        synchronized(stateMutex) {
          if (myPhase == phase) {
            //registered
            subClient = pollingClient;
          } else {
            //already closed, close the polling client
            asynchCloseConnection(pollingClient);
          }
        }
      }
      
    }
    
  }

  /**
   * Closes the session with the Server, if any.<BR>
   * The tables of the session are notified of their unsubscription and
   * the closure is notified to the listener of the connection.
   */
  public void closeConnection() {
    LSClient closingSubClient = null;
    ServerManager closingManager = null;
    ConnectionListener closingListener = null;
    MyServerListener closingAsyncListener = null;
    synchronized(stateMutex) {
        // The phase is incremented even when nothing is open. This is what makes an openConnection
        // still in progress discard its result.
        ++phase;
        // subClient and connManager are never both set. With a sub-client, the sub-client owns the
        // manager and its own registrar entry, so closing is simply delegated.
        if (subClient != null) {
            closingSubClient = subClient;
            this.subClient = null;
        } else {
            if (connManager == null) {
              return; // already closed
            }
            closingManager = connManager;
            closingListener = connListener;
            closingAsyncListener = asyncListener;
            connManager  = null;
            connListener = null;
            asyncListener = null;
        }
    }
    //perform the closing outside the state lock
    if (closingSubClient != null) {
        // Closing happens outside stateMutex because it may block and calls listeners.
        closingSubClient.closeConnection();
    } else {
        if (registrar != null) {
          assert myClient != null;
          registrar.removeConnectedClient(myClient);
        }
        closeFlushing(closingManager, closingAsyncListener, closingListener);
    }
  }

  /**
   * The thread is not joined. The caller never learns when, or whether, the close completes.
   */
  private static void asynchCloseConnection(final LSClient testClient) {
      new Thread() {
          public void run() {
              testClient.closeConnection();
          }
      }.start();
  }
  
  
  /**
   * Closes the given manager, notifies the unsubscription of its tables
   * and notifies the closure through the given listeners.
   */
  private static void closeFlushing(ServerManager      closingManager,
                                    MyServerListener   closeListener,
                                    ConnectionListener activeListener) {
      TableManager[] withdrawn;
      // Order matters: the manager is closed first, then each withdrawn table is notified, and
      // only then is the connection listener told of the closure.
      withdrawn = closingManager.close();
      for(int i=0; i<withdrawn.length; i++) {
        withdrawn[i].notifyUnsub();
      }
      closeListener.onClosed(activeListener);
  }

  
  /**
   * Used by inner classes.
   * 
   * @return the active connection manager
   * @throws SubscrException if no connection is active
   */
  ServerManager getConnManager() throws SubscrException {
    synchronized(stateMutex) {
        // Lock order is parent then sub-client. Delegating while holding this stateMutex means the
        // sub-client's lock is taken inside it, so the reverse order must never be introduced.
        if (subClient != null) {
            return subClient.getConnManager();
        }
        if (connManager == null) {
          throw new SubscrException("Connection closed");
        }
        return connManager;
    }
  }
  
  ConnectionListener getActiveListener(int phase) {
    synchronized(stateMutex) {
        if (subClient != null) {
            return subClient.getActiveListener(phase);
        }
        // A stale phase yields null. With a sub-client, the phase is compared against the
        // sub-client's own counter, not this one.
        if (phase == this.phase) {
          return connListener;
        }
        return null;
    }
  }
  
  /**
   * Sends a message to the Server.<BR>
   * Nothing is done if no connection is active or if the connection
   * gets closed in the meantime.
   * 
   * @param message The message to forward to the Metadata Adapter on the
   *        Server.
   */
  public void sendMessage(String message)
              throws PushConnException,
                     PushServerException, PushUserException {
    
    ServerManager connManager;
    try {
      connManager = getConnManager();
    } catch (SubscrException se) {
      return;
    }
    
    try {
      connManager.sendMessage(message);
    } catch (PhaseException pe) {
      // ignore, already closed
    }
  }

  /**
   * Sends a message to the Server, with a listener for the events related
   * to it.<BR>
   * The request is subject to the automatic batching of the session.
   * 
   * @param messageInfo A description of the message to forward to the Metadata 
   *        Adapter on the Server.
   * @param listener A listener for all the events related to the message.
   * @return the value returned by the connection manager, or 0 if no
   *         connection is active or the request could not be issued.
   */
  public int sendMessage(MessageInfo messageInfo,
                             final SendMessageListener listener)
              throws PushConnException,
                     PushServerException, PushUserException {
      
      ServerManager connManager;
      try {
        connManager = getConnManager();
      } catch (SubscrException se) {
        return 0;
      }
      
      try {
          MessageManager messageManager = new MessageManager(messageInfo, listener);
          // A PhaseException or SubscrException from the manager is swallowed, and the method
          // returns 0 as when no session is open.
          return connManager.sendMessage(messageManager, sendMessageAutoBatchingEnabled);
      } catch (PhaseException pe) {
        // ignore, already closed
      } catch (SubscrException e) {
        // ignore
      }
      return 0;    
  }

  /**
   * Requests a change in the constraints of the connection.<BR>
   * Nothing is done if no connection is active or if the connection
   * gets closed in the meantime.
   * 
   * @param constraints A set of requested connection constraints.
   */
  public void changeConstraints(ConnectionConstraints constraints)
              throws PushConnException, PushServerException {
    
    ServerManager connManager;
    try {
      connManager = getConnManager();
    } catch (SubscrException se) {
      return;
    }
    
    try {
      connManager.changeConstraints(constraints);
    } catch (PhaseException ce) {
      // ignore, already closed
    }
  } 
  
  /**
   * Subscribes to a table.
   * 
   * @param table An object defining the table to be subscribed to.
   * @param listener The listener for all the events related to the subscription.
   * @param commandLogic whether the table is handled with COMMAND logic.
   * @return the key of the subscribed table
   * @exception SubscrException if no connection is active or the connection
   *            gets closed.
   */
  public SubscribedTableKey subscribeTable(SimpleTableInfo   table,
                                           HandyTableListener listener,
                                           boolean           commandLogic)
                    throws SubscrException, PushServerException, PushUserException, PushConnException {
    
    ServerManager connManager    = getConnManager();
    
    FullTableManager   manager = new FullTableManager(table, listener, commandLogic);
    try {
      return connManager.subscrTable(manager, true);
    } catch (PhaseException pe) {
      throw new SubscrException("Connection closed");
    }
  }
  
  /**
   * Subscribes to a table described by an ExtendedTableInfo.
   * 
   * @param table An object defining the table to be subscribed to.
   * @param listener The listener for all the events related to the subscription.
   * @param commandLogic whether the table is handled with COMMAND logic.
   * @return the key of the subscribed table
   * @exception SubscrException if no connection is active or the connection
   *            gets closed.
   */
  public SubscribedTableKey subscribeTable(ExtendedTableInfo  table,
                                           HandyTableListener listener,
                                           boolean            commandLogic)
                    throws SubscrException, PushServerException, PushUserException, PushConnException {
    
    ServerManager connManager    = getConnManager();
    
    FullTableManager   manager = new FullTableManager(table, listener, commandLogic);
    try {
      return connManager.subscrTable(manager, true);
    } catch (PhaseException pe) {
      throw new SubscrException("Connection closed");
    }
  }
  
  /**
   * Subscribes to each item of the given table description as a
   * separate table, all related to the same listener.
   * 
   * @param items An object defining the items to be subscribed to.
   * @param listener The listener for all the events related to the subscription.
   * @return the keys of the subscribed tables
   * @exception SubscrException if no connection is active or the connection
   *            gets closed.
   */
  public SubscribedTableKey[] subscribeItems(ExtendedTableInfo   items,
                                             HandyTableListener listener)
                    throws SubscrException, PushServerException, PushUserException, PushConnException {
    
    ServerManager connManager    = getConnManager();
    
    VirtualTableManager   manager = new VirtualTableManager(items, listener);
    try {
      return connManager.subscrItems(manager, true);
    } catch (PhaseException pe) {
      throw new SubscrException("Connection closed");
    }
  }
  /**
   * Changes the subscription constraints of a previously subscribed table.<BR>
   * Nothing is done if the table is not found. Look at
   * {@link #changeSubscriptions(SubscribedTableKey[], SubscriptionConstraints)
   * changeSubscriptions()} for the multiple-tables version.
   * 
   * @param key The key of the table.
   * @param constraints A set of requested subscription constraints.
   * @exception SubscrException if no connection is active or the connection
   *            gets closed.
   */
  public void changeSubscription(SubscribedTableKey key,
                                 SubscriptionConstraints constraints)
                 throws SubscrException, PushServerException, PushConnException {
    ServerManager connManager = getConnManager();
    SubscribedTableKey[] keys = { key };
    TableManager[] manager = connManager.findTables(keys);
    if (manager[0] != null) {
      try {
        connManager.constrainTables(keys, constraints);
      } catch (PhaseException pe) {
        throw new SubscrException("Connection closed");
      }
    }
  }
  
  /**
   * Changes the subscription constraints of the previously subscribed tables.<BR>
   * Non-existing tables are simply ignored.
   * 
   * @param keys The keys of the tables.
   * @param constraints A set of requested subscription constraints.
   * @exception SubscrException if no connection is active or the connection
   *            gets closed.
   */
  public void changeSubscriptions(SubscribedTableKey[] keys,
                                  SubscriptionConstraints constraints)
                 throws SubscrException, PushServerException, PushConnException {
    ServerManager connManager = getConnManager();
    // findTables returns an array aligned with keys, holding null where no table exists.
    TableManager[] selected = connManager.findTables(keys);
    int found = 0;
    for (int i=0; i<selected.length; i++) {
      if (selected[i] != null) {
        found++;
      }
    }
    
    if (found == 0) {
      return;
    }

    // Second pass compacts the keys whose tables exist. For keys [A,B,C] with tables [t,null,t],
    // toApply is [A,C].
    SubscribedTableKey[] toApply = new SubscribedTableKey[found];
    found = 0;
    for (int i=0; i<selected.length; i++) {
      if (selected[i] != null) {
        toApply[found] = keys[i];
        found++;
      }
    }
    try {
      connManager.constrainTables(toApply, constraints);
    } catch (PhaseException pe) {
      throw new SubscrException("Connection closed");
    }
  }

  /**
   * Unsubscribes from a table.<BR>
   * The table is detached and notified of its unsubscription before the
   * request is sent. Look at {@link #unsubscribeTables(SubscribedTableKey[]) 
   * unsubscribeTables()} for the multiple-tables version.
   * 
   * @param key The key of the table.
   * @exception SubscrException if no connection is active or the table
   *            is not found.
   */
  public void unsubscribeTable(SubscribedTableKey key)
                 throws SubscrException, PushServerException, PushConnException {
    ServerManager connManager = getConnManager();
    SubscribedTableKey[] keys = { key };
    TableManager[] manager = connManager.detachTables(keys);
    
    // Even for an unknown key an empty unsubscription request is issued, ignoring a closed
    // session, before the exception is thrown.
    if (manager[0] == null) {
      try {
        connManager.unsubscrTables(new SubscribedTableKey[0], true);
      } catch (PhaseException pe) {}
      throw new SubscrException("Table not found");
    }
    
    // The table is detached and notified before the request. If the session closes now, nothing is
    // retried.
    manager[0].notifyUnsub();
    try {
      connManager.unsubscrTables(keys, true);
    } catch (PhaseException pe) {
        actionsLogger.finer("Unsubscription failed due to connection closed");
        //No retry: the table is already detached
    }
  }
  
  /**
   * Requests the unsubscription of a table without detaching it locally.<BR>
   * Nothing is done if the key has no value.
   * 
   * @param key The key of the table.
   * @exception SubscrException if no connection is active.
   */
  public void forceUnsubscribeTable(SubscribedTableKey key)
                 throws SubscrException, PushServerException, PushConnException {
    ServerManager connManager = getConnManager();
    // Keys without a value are skipped. Tables are neither detached nor notified here.
    if (key.getKeyValue() != null) {
      SubscribedTableKey[] keys = { key };
      try {
        connManager.unsubscrTables(keys, false);
      } catch (PhaseException pe) {
          actionsLogger.finer("Unsubscription failed due to connection closed");
      }
    }
  }


  /**
   * Unsubscribes from the given tables.<BR>
   * The found tables are detached and notified of their unsubscription
   * before the request is sent; non-existing tables are ignored.
   *  
   * @param keys The keys of the tables.
   * @exception SubscrException if no connection is active.
   */
  public void unsubscribeTables(SubscribedTableKey[] keys)
                 throws SubscrException, PushServerException, PushConnException {
    ServerManager connManager = getConnManager();
    TableManager[] managers = connManager.detachTables(keys);
    
    int found = 0;
    for (int i=0; i<managers.length; i++) {
      if (managers[i] != null) {
        managers[i].notifyUnsub();
        found++;
      }
    }
    
    // toRemove may be empty when no key matched, and the request is still issued.
    SubscribedTableKey[] toRemove = new SubscribedTableKey[found];
    found = 0;
    for (int i=0; i<managers.length; i++) {
      if (managers[i] != null) {
        toRemove[found] = keys[i];
        found++;
      }
    }
       
    try {
      connManager.unsubscrTables(toRemove, true);
    } catch (PhaseException pe) {
        actionsLogger.finer("Unsubscription failed due to connection closed");
    }
  }

  /**
   * Turns on batching of the following requests.<BR>
   * The batch is ended by a
   * {@link LSClient#unbatchRequest() unbatchRequest} or
   * {@link LSClient#closeBatch() closeBatch} call.
   * 
   * @param batchSize the size of the batch.
   * @exception SubscrException if no connection is active or the connection
   *            gets closed.
   */
  public void batchRequests(int batchSize) throws SubscrException {
    ServerManager connManager = getConnManager();
    try {
      connManager.batchRequests(batchSize);
    } catch (PhaseException pe) {
      throw new SubscrException("Connection closed");
    }
  }
  
  /**
   * Ends the current batch started with
   * {@link LSClient#batchRequests(int) batchRequests}.<BR>
   * Nothing is done if no connection is active.
   */
  public void unbatchRequest() {
    try {
      ServerManager connManager =  getConnManager();
      connManager.unbatchRequest();
    } catch (SubscrException e) {
        actionsLogger.finer("Unbatch request received with no open session");
    }
  }
  
  /**
   * Closes the batching started with
   * {@link LSClient#batchRequests(int) batchRequests}.<BR>
   * Nothing is done if no connection is active.
   */
  public void closeBatch() {
    try {
      ServerManager connManager =  getConnManager();
      connManager.closeBatch();
    } catch (SubscrException e) {
        actionsLogger.finer("Unbatch request received with no open session");
    }
  }

  
  /**
   * No initializer here on purpose. Static initializers run in textual order, so an "= null" on
   * either field would overwrite the values the static block at the top of the class has already
   * assigned.
   */
  static MpnRegistrar registrar;//the Mpn GCM registrar, if present
  static MpnTranslator jsonTranslator; //the translator for JSON messages 
  
  /**
   * Asks Google receivers to accept Soldanor GCM notifications, sets the registration listener.
   * @param appContext the current application Context
   * @param senderId the Project Number to send in the Google registration request
   * @param listener the listener that will be notified of the registration process results
   * @throws MpnRegistrationException if the process cannot be started 
   */
  public static void registerForMpn(Context appContext, String senderId, final MpnRegistrationListener listener) throws MpnRegistrationException {
    if (appContext == null)
      throw new IllegalArgumentException("appContext");
    
    if (senderId == null)
      throw new IllegalArgumentException("senderId");

    if (listener == null)
      throw new IllegalArgumentException("listener");
    
    // With assertions disabled, a null registrar fails at addListener, and one of another type
    // fails at the cast with ClassCastException.
    assert registrar != null && registrar instanceof MpnGCMRegistrar;
    
    // The listener is added before register starts, so it can receive the results of this
    // registration.
    registrar.addListener(listener);
    
    ((MpnGCMRegistrar) registrar).register(appContext, senderId);
  }
  
  /**
   * Activates Push Notifications for a subscription.<BR> 
   * Prerequisites: registration must be previously performed by a registrar
   * @param mpnInfo declares the subscription and the notification to be sent
   * @param coalescing whether an already cached subscription with the same key is reused
   * @return The descriptor for the MPN subscription, whose fields are filled according to the server response
   * @throws SubscrException
   * @throws PushServerException
   * @throws PushUserException
   * @throws PushConnException
   */
  public MpnSubscription activateMpn(MpnInfo mpnInfo, boolean coalescing) throws SubscrException, PushServerException, PushUserException, PushConnException {
      //clone and validate
      mpnInfo = (MpnInfo) mpnInfo.clone();
      if (mpnInfo.getTableInfo() == null) {
        throw new SubscrException("The tableInfo parameter must be set to activate push notifications");
      }
      if (mpnInfo.getTableInfo().isUnfilteredDispatching()) {
          throw new SubscrException("Unfiltered dispatch is not supported for push notifications");
      }
      if (mpnInfo.getTableInfo().isSnapshot() || mpnInfo.getTableInfo().getDistinctSnapshotLength() != 0) {
          throw new SubscrException("Snapshot is not supported for push notifications");
      }
      if (mpnInfo.getTableInfo().getSelector() != null) {
          throw new SubscrException("Selector is not supported for push notifications");
      }
      if (mpnInfo.getTableInfo().getMode() == null) {
        throw new SubscrException("Only Merge and Distinct modes are supported for push notifications");
      }
      // The mode comparison is exact and case-sensitive, so "merge" is rejected.
      if (!mpnInfo.getTableInfo().getMode().equals("MERGE") && !mpnInfo.getTableInfo().getMode().equals("DISTINCT")) {
        throw new SubscrException("Only Merge and Distinct modes are supported for push notifications");
      }
      
      ServerManager connManager = getConnManager();
      ConnectionInfo connInfo = connManager.getConnInfo();
      SimpleTableInfo tableInfo = mpnInfo.getTableInfo();
      // The default is written into the cloned MpnInfo, never into the caller's.
      if (tableInfo.getAdapterSet() == null) {
        tableInfo.setAdapterSet(connInfo.adapter);
        if (tableInfo.getAdapterSet() == null) {
          tableInfo.setAdapterSet("DEFAULT");
        }
        mpnInfo.setTableInfo(tableInfo);
      }
      
      // Accepted: the connection adapter is null and the table set is "DEFAULT", or the two are
      // equal. For example, a connection adapter of null with a table set of null becomes
      // "DEFAULT" and passes. A connection adapter of "X" with a table set of "Y" is rejected.
      if (! (
              (
                mpnInfo.getTableInfo().getAdapterSet().equals("DEFAULT") && connInfo.adapter == null) 
                || 
                mpnInfo.getTableInfo().getAdapterSet().equals(connInfo.adapter))
             ) {
        throw new SubscrException("Invalid adapter set specified: '" + mpnInfo.getTableInfo().getAdapterSet() + "', must be null or the same of the current connection");
      }
      
     
      try {
          MpnKey mpnKey = 
            connManager.activateMpn(mpnInfo, coalescing, true);
          // Only the first successful MPN request records the connection. Later requests keep that
          // record, and openConnection compares against it to decide whether the cache survives.
          synchronized (this) {
            if (lastConnInfoUsedForMpn == null) {
              lastConnInfoUsedForMpn = (ConnectionInfo) connManager.getConnInfo().clone();
            }
          }
          boolean existing = false;
          MpnSubscriptionImpl toRet = null;
          synchronized (mpnSubscriptions) {
            // Without coalescing, a new descriptor replaces any cached one with the same key. The
            // previous object drops out of the cache, but it is neither deactivated nor detached.
            if (coalescing) {
              toRet = mpnSubscriptions.get(mpnKey);
              if (toRet != null) {
                existing = true;
              }
            }
            if (toRet == null) {
              toRet = new MpnSubscriptionImpl(mpnKey, mpnInfo);
              toRet.setClient(this);
              mpnSubscriptions.put(mpnKey, toRet);
            }
          }
          // The info is updated outside the map lock, under the descriptor's own monitor.
          if (existing) {
            synchronized (toRet) {
              toRet.setMpnInfo(mpnInfo);
            }
          }
          return toRet;
      } catch (PhaseException pe) {
          throw new SubscrException("Connection closed");
      }
  }
  
  
  /**
   * Inquire server about an existing MPN subscription.<BR>
   * @param mpnKey the key for the requested MPN subscription 
   * @return The descriptor for the MPN subscription,
   * whose fields are filled according to server's response.
   * @throws SubscrException
   * @throws PushServerException
   * @throws PushUserException
   * @throws PushConnException
   */
  public MpnSubscription inquireMpn(MpnKey mpnKey) throws SubscrException, PushServerException, PushUserException, PushConnException {
      if (mpnKey == null) {
        throw new SubscrException("The mpnKey parameter must be set to inquire push notifications");
      }     
      
      ServerManager connManager = getConnManager();
      try {
          MpnInfo mpnInfo = connManager.inquireMpn(mpnKey, true);
          synchronized (this) {
            if (lastConnInfoUsedForMpn == null) {
              lastConnInfoUsedForMpn = (ConnectionInfo) connManager.getConnInfo().clone();
            }
          }
          boolean existing = false;
          MpnSubscriptionImpl toRet = null;
          synchronized (mpnSubscriptions) {
            toRet = mpnSubscriptions.get(mpnKey);
            if (toRet == null) {
              toRet = new MpnSubscriptionImpl(mpnKey, mpnInfo);
              toRet.setClient(this);
              mpnSubscriptions.put(mpnKey, toRet);
            } else {
              existing = true;
            }
          }
          if (existing) {
            synchronized (toRet) {
              toRet.setMpnInfo(mpnInfo);
            }
          }
          return toRet;
      } catch (PushUserException pue) {
        // For error codes 45 and 46 the descriptor is removed from the cache and marked
        // deactivated, and the exception is still rethrown.
        if (pue.getErrorCode() == 45 || pue.getErrorCode() == 46) {
          MpnSubscriptionImpl toInvalidate = null;
          synchronized (mpnSubscriptions) {
            toInvalidate = mpnSubscriptions.remove(mpnKey);
          }
          if (toInvalidate != null) {
            synchronized (toInvalidate) {
              toInvalidate.setDeactivated(true);//outside the map lock
            }   
          }     
        }
        throw pue;
      } catch (PhaseException pe) {
          throw new SubscrException("Connection closed");
      }
  }
  
  /**
   * Inquires server about all MPN subscriptions existing for this user, for the current adapter set.<BR>
   * @return a list of descriptors for the subscriptions
   * @throws SubscrException
   * @throws PushServerException
   * @throws PushUserException
   * @throws PushConnException
   */
  public List<MpnSubscription> inquireAllMpn() throws SubscrException, PushServerException, PushUserException, PushConnException {
      return inquireMpn((MpnSubscriptionStatus) null);
  }
  
  /**
   * Inquires server about all the MPN subscriptions with the provided status existing for this user and current adapter set.<BR>
   * @param status the filtering status for the inquiry, or null for all the subscriptions
   * @return a list of descriptors for the subscriptions
   * @throws SubscrException
   * @throws PushServerException
   * @throws PushUserException
   * @throws PushConnException
   */
  public List<MpnSubscription> inquireMpn(MpnSubscriptionStatus status) throws SubscrException, PushServerException, PushUserException, PushConnException {
      // Only null, Active and Triggered are accepted. Any other status fails before the server is
      // contacted.
      if (status != null) {
          switch(status) {
           case Active:
           case Triggered:
             break;
           default:
             throw new SubscrException("Invalid MPN status");
          }
      }
      ServerManager connManager = getConnManager();
      try {
          Map<MpnKey, MpnInfo> mapOfNewSub =
            connManager.inquireMpn(status, true);
          synchronized (this) {
            if (lastConnInfoUsedForMpn == null) {
              lastConnInfoUsedForMpn = (ConnectionInfo) connManager.getConnInfo().clone();
            }
          }
          List<MpnSubscription> toRet = new ArrayList<MpnSubscription>(mapOfNewSub.size());
          for (Map.Entry<MpnKey, MpnInfo> entry: mapOfNewSub.entrySet()) {
            MpnKey key = entry.getKey();
            MpnInfo newInfo = entry.getValue();
            boolean existing = false;
            MpnSubscriptionImpl newSub = null;
            synchronized (mpnSubscriptions) {
              newSub = mpnSubscriptions.get(key);
              if (newSub == null) {
                newSub = new MpnSubscriptionImpl(key, newInfo);
                newSub.setClient(this);
                mpnSubscriptions.put(key, newSub);
              } else {
                existing = true;
              }
            }
            if (existing) {
              synchronized (newSub) {
                newSub.setMpnInfo(newInfo);
              }
            }
            toRet.add(newSub);
          }
          
          // A full inquiry makes the server list authoritative: any cached descriptor not returned
          // is removed and marked deactivated. toRet holds the very instances stored in the cache,
          // so contains matches them.
          if (status == null) {
            //in case of full inquiry, invalidate subscriptions on client
            List<MpnSubscriptionImpl> listToInvalidate = new ArrayList<MpnSubscriptionImpl>();
            synchronized (mpnSubscriptions) {
              Iterator<Map.Entry<MpnKey, MpnSubscriptionImpl>> it = mpnSubscriptions.entrySet().iterator();
              while (it.hasNext()) {
                MpnSubscriptionImpl currSub = it.next().getValue();
                // contains scans the list, so this pass costs cache size times result size.
                if (! toRet.contains(currSub)) {
                  listToInvalidate.add(currSub);
                  it.remove();
                }
              }
            }  
            for (MpnSubscriptionImpl currSub : listToInvalidate) {
              synchronized (currSub) {
                currSub.setDeactivated(true);
              }
            }
          }
          
          return toRet;
      } catch (PhaseException pe) {
          throw new SubscrException("Connection closed");
      }
  }
  
  /**
   * Get cached subscription descriptor.
   * @param mpnKey the subscription key
   * @return the cached subscription descriptor
   */
  public MpnSubscription getCachedMpnSubscription(MpnKey mpnKey) {  
    synchronized (mpnSubscriptions) {
      return mpnSubscriptions.get(mpnKey);
    }
  }
  
  /**
   * Get cached subscription descriptor list.
   * @return list of all cached subscriptions or empty list if none was cached
   */
  public List<MpnSubscription> getCachedMpnSubscriptions() {  
    // A copy is returned, so callers can iterate it without holding the map lock. It is empty when
    // nothing is cached.
    List<MpnSubscription> toRet = new ArrayList<MpnSubscription>();
    synchronized (mpnSubscriptions) {
      toRet.addAll(mpnSubscriptions.values());
      return toRet;
    }
  }
  
  /**
   * Deletes locally cached information about a subscription.
   * @param mpnKey the key of the subscription
   */
  void removeCachedMpnSubscription(MpnKey mpnKey) {
    // The entry is only forgotten here; it is not marked deactivated.
    synchronized (mpnSubscriptions) {
      mpnSubscriptions.remove(mpnKey);
    }
  }
  
  /**
   * Deactivates all MPN subscriptions existing for this
   * user and current adapter set.<BR>
   * All the locally cached subscriptions are marked as deactivated.
   * @throws SubscrException
   * @throws PushServerException
   * @throws PushUserException
   * @throws PushConnException
   */
  public void deactivateAllMpn() throws SubscrException, PushServerException, PushUserException, PushConnException {
     deactivateMpn((MpnSubscriptionStatus) null);
  }

  /**
   * Deactivates all MPN subscriptions existing for this
   * user and current adapter set with the provided status.<BR>
   * @param status the filtering status for the deactivation, or null for all the subscriptions
   * @throws SubscrException
   * @throws PushServerException
   * @throws PushUserException
   * @throws PushConnException
   */
  public void deactivateMpn(MpnSubscriptionStatus status) throws SubscrException, PushServerException, PushUserException, PushConnException {
      if (status != null) {
        switch(status) {
         case Active:
         case Triggered:
           break;
         default:
           throw new SubscrException("Invalid MPN status");
        }
      }
      
      ServerManager connManager = getConnManager();
      try {
          // Each key reported by the server is removed from the cache under the map lock and then
          // deactivated under its own monitor.
          for (MpnKey key : connManager.deactivateMpn(status, true)) {
            boolean cached = false;
            MpnSubscriptionImpl currSub = null;
            synchronized (mpnSubscriptions) {
              currSub = mpnSubscriptions.remove(key);
              if (currSub != null)
                cached = true;
            }
            if (cached) {
              synchronized (currSub) {//deactivate externally to the map lock
                currSub.setDeactivated(true);
              }
            }
          }
          
          // With a null status, even cached entries the server did not list are cleared and
          // deactivated, so the cache is empty afterwards.
          if (status == null) {
            List<MpnSubscriptionImpl> listToInvalidate = new ArrayList<MpnSubscriptionImpl>();
            synchronized (mpnSubscriptions) {
              listToInvalidate.addAll(mpnSubscriptions.values());
              mpnSubscriptions.clear();
            }  
            for (MpnSubscriptionImpl currSub : listToInvalidate) {
              synchronized (currSub) {
                currSub.setDeactivated(true);
              }
            }
          }
          
      } catch (PhaseException pe) {
          throw new SubscrException("Connection closed");
      }
  }

}
