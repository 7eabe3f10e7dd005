package com.soldanor.ls_client;

import com.soldanor.ls_client.BatchingHttpProvider.BatchedLineReader;
import com.soldanor.ls_client.PushServerProxy.PushServerProxyInfo;
import com.soldanor.ls_client.mpn.MpnDeviceStatus;
import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscriptionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible to send requests to the server and read its answers.
 */

class PushServerTranslator {

  /**
   * The stream logger records raw lines as they are read, while the protocol logger records
   * request outcomes and parsed events, so each level of detail can be switched on separately.
   */
  private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
  private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");
  
  /* NB - props and constraints are copied to avoid problems due to possible asynchronous alterations */
  private final ConnectionInfo info;
  
  /**
   * Control requests to control.txt and message requests to send_message.txt use separate
   * managers, so a batch of one kind never mixes with the other; readSessionId gives both the same
   * request length limit.
   */
  private final BatchManager batchManager = new BatchManager();
  private final BatchManager mexBatchManager = new BatchManager();
  
  PushServerTranslator(ConnectionInfo info)
  throws PushConnException
  {
    ConnectionInfo copy =(ConnectionInfo)info.clone();
    if (copy.pushServerUrl == null) {
      throw new PushConnException("Connection property 'pushServerUrl' not set");
    }
    // Trailing slashes are stripped, all of them, so the "/soldanor/..." paths appended later
    // never produce "//".
    while(copy.pushServerUrl.endsWith("/")) {
      //remove trailing '/'
      int newLen = copy.pushServerUrl.length()-1;
      copy.pushServerUrl = copy.pushServerUrl.substring(0,newLen);
    }
    // The control URL is optional; when it stays null, readSessionId falls back to pushServerUrl
    // for control requests.
    if (copy.pushServerControlUrl != null) {
      while(copy.pushServerControlUrl.endsWith("/")) {
        //remove trailing '/'
        int newLen = copy.pushServerControlUrl.length()-1;
        copy.pushServerControlUrl = copy.pushServerControlUrl.substring(0,newLen);
      }
    }
    
    this.info = copy;
  }

  /**
   * Builds the session-creation request and returns the open response stream, which the caller is
   * expected to pass to readSessionId and then to waitCommand; user and password are sent only
   * when set.
   */
  InputStream callSession()
  throws PushServerException, PushUserException, PushConnException
  {
    
    HashMap<String,String> params = new HashMap<String,String>(); 
    
    if (info.user != null) {
      params.put("LS_user", info.user);
    }
    if (info.password != null) {
      params.put("LS_password", info.password);
    }
    params.put("LS_op2", "create");
    params.put("LS_cid", "gpGxttxdysogQz2CJ6Ji kOj2FK3Ol");
    params.put("LS_adapter_set", info.getAdapterSet());
    
    addConnectionProperties(params, info);
    addConstraints(params, info.constraints);
    
    // pushServerUrl has no trailing slash after the constructor, so this concatenation yields a
    // single slash before the path.
    String baseUrl = info.pushServerUrl + "/soldanor/create_session.txt";
        
    HttpProvider cAcc = new HttpProvider(baseUrl);
    
    protLogger.fine("Opening stream connection");
    // The parameter map is copied only when FINER logging is on, so normal runs pay no cost for
    // masking.
    if (protLogger.isLoggable(Level.FINER)) {
      // the password is masked in the logged copy
      HashMap<String,String> logParams = new HashMap<String,String>(params);
      if (logParams.containsKey("LS_password")) {
        logParams.put("LS_password", "***");
      }
      protLogger.finer("Connection params: " + logParams);
        
    }
    // The stream is returned unread and unclosed; its ownership passes to the caller.
    InputStream in = cAcc.doPost(params,true);
    
    return in;
  }
  
  /**
   * Rebinds an existing session to a new stream at the rebind address; only the session id
   * identifies it, so no credentials are sent.
   */
  InputStream callResync(PushServerProxyInfo proxyInfo, ConnectionConstraints cons)
  throws PushServerException, PushUserException, PushConnException
  {
    
    HashMap<String,String> params = new HashMap<String,String>(); 

    params.put("LS_session", proxyInfo.sessionId);
    
    // A non-null cons replaces the stored constraints with a clone, so later rebinds reuse them; a
    // null cons keeps whatever constraints were stored before.
    if (cons != null) {
      info.constraints = (ConnectionConstraints)cons.clone();
    }

    
    addConnectionProperties(params, info);
    addConstraints(params, info.constraints);
    
    String baseUrl = proxyInfo.rebindAddress + "/soldanor/bind_session.txt";
    
    HttpProvider cAcc = new HttpProvider(baseUrl);
    
    protLogger.fine("Opening stream connection to rebind current session");
    if (protLogger.isLoggable(Level.FINER)) {
      protLogger.finer("Rebinding params: " + params);
        
    }
    
    InputStream in = cAcc.doPost(params,true);
    
    return in;
  }
  
  
  /**
   * Only maxBandwidth is sent, and only when non-null; cons itself must not be null because it is
   * dereferenced.
   */
  private static void addConstraints(HashMap<String, String> params, ConnectionConstraints cons) {
    if (cons.maxBandwidth != null) {
      params.put("LS_requested_max_bandwidth", cons.maxBandwidth.toString());
    }
    
  }
  
  /**
   * Non-positive content length and keepalive values are left out of the request entirely.
   */
  private static void addConnectionProperties(HashMap<String, String> params, ConnectionInfo info) {
    if (info.contentLength > 0) {
      params.put("LS_content_length", Long.toString(info.contentLength));
    }
    if (info.keepaliveMillis > 0) {
      params.put("LS_keepalive_millis", Long.toString(info.keepaliveMillis));
    }
    // When polling is on, LS_polling_millis is always sent, with any non-positive interval written
    // as "0" (e.g. -5 becomes "0"); the idle time is sent only when positive.
    if (info.isPolling) {
      params.put("LS_polling", "true");
      if (info.pollingMillis > 0) {
        params.put("LS_polling_millis", Long.toString(info.pollingMillis));
      } else {
        params.put("LS_polling_millis", "0");
      }
      if (info.pollingIdleMillis > 0) {
        params.put("LS_idle_millis", Long.toString(info.pollingIdleMillis));
    }
      }
    
    // LS_report_info is added to every create and bind request regardless of the other settings.
    params.put("LS_report_info", "true");
  }
  

  /**
   * Reads header lines of the form "Name:value" until the first blank line, collecting session id,
   * control address and keepalive, then builds the proxy info from them and from the configured
   * URLs.
   */
  PushServerProxyInfo readSessionId(MyLineReader in)
  throws PushServerException, PushConnException
  {
    String sId = null;
    String cAddr = null;
    long keepMillis = 0;
    
    protLogger.fine("Reading stream connection info");
    
    // The loop only ends by returning on a blank line or by throwing, so the header must be
    // terminated by an empty or whitespace-only line.
    while (true) {
      String line = in.readLine();
      streamLogger.finest("Read info line: " + line);
      
      // A stream that ends before the blank line gives error 4.
      if (line == null) {
        throw new PushServerException(4);
      }
      
      // A blank line before any SessionId line gives error 7, since no request could be addressed
      // without it.
      if (line.trim().equals("")) {
        if (sId == null) {
          throw new PushServerException(7);
        }
        
        //we got all the info
        String controlAddress;
        String rebindAddress;
        // The control address defaults to the control URL if configured, otherwise the push URL;
        // rebinding always starts from the push URL.
        if (info.pushServerControlUrl != null) {
          controlAddress = info.pushServerControlUrl;
        } else {
          controlAddress = info.pushServerUrl;
        }
        rebindAddress = info.pushServerUrl;
        
        if (cAddr != null) {
          try {
          
            // MalformedURLException is an IOException, so a bad URL or host here is wrapped into
            // PushConnException by the catch below.
            if (info.enableControlLinkHandling) {
              URL cUrl = new URL(controlAddress);
              controlAddress = new URL(cUrl.getProtocol(), cAddr, cUrl.getPort(), cUrl.getFile()).toExternalForm();
              
              URL rUrl = new URL(rebindAddress);
              rebindAddress = new URL(rUrl.getProtocol(), cAddr, rUrl.getPort(), rUrl.getFile()).toExternalForm();
            }
          
          } catch (IOException exc) {
            throw new PushConnException(exc);
          }
          
        } else {
          cAddr = null;
        }
        
        PushServerProxyInfo proxyInfo = new PushServerProxyInfo(sId, controlAddress, rebindAddress, cAddr, keepMillis);
      
        
        if (protLogger.isLoggable(Level.FINER)) {
          protLogger.finer("Using info: " + proxyInfo);
        }
      
        return proxyInfo;
      }
      
      // Later SessionId or ControlAddress lines overwrite earlier ones, so the last value read
      // wins.
      if (line.startsWith("SessionId:")) {
        sId = line.substring("SessionId:".length());
        continue;
      }
      
      if (line.startsWith("ControlAddress:")) {
        cAddr = line.substring("ControlAddress:".length());
        continue;
      }
      
      // A non-numeric keepalive value is treated as a malformed header and gives error 7.
      if (line.startsWith("KeepaliveMillis:")) {
        String tmp = line.substring("KeepaliveMillis:".length());
        try {
          keepMillis = Long.parseLong(tmp);
        } catch (NumberFormatException exc) {
          throw new PushServerException(7);
        }
        continue;
      }
      
      // MaxBandwidth and Preamble lines are recognized but their values are not used.
      if (line.startsWith("MaxBandwidth:")) {
        continue;
      }
      
      // The request limit is applied to both batch managers at once; a non-numeric value gives
      // error 7.
      if (line.startsWith("RequestLimit:")) {
        String tmp = line.substring("RequestLimit:".length());
        int limit;
        try {
          limit = Integer.parseInt(tmp);
        } catch (NumberFormatException exc) {
          throw new PushServerException(7);
        }
        
        streamLogger.finer("Using " + limit + " as the request maximum length");
        this.batchManager.setLimit(limit);
        this.mexBatchManager.setLimit(limit);
        
        continue;
      }

      if (line.startsWith("Preamble:")) {
        continue;
      }
      
      if (line.startsWith("ServerName:")) {
        protLogger.fine("Server name received: " + line.substring("ServerName:".length()));
        continue;
      }
      
      // Any other line is logged and skipped, so extra header properties do not abort session
      // setup.
      protLogger.fine("Discarded unknown property: " + line);
    }
    
      
  }
  
  
  /**
   * Sends one message outside any batch and only checks that the server accepted it; nothing is
   * returned.
   */
  void callSendMessageRequest(PushServerProxyInfo proxyInfo, String messageText)
  throws PushServerException, PushUserException, PushConnException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_message", messageText);
        
    String baseUrl = proxyInfo.controlAddress + "/soldanor/send_message.txt";
    

    
    // The unbatched path of the message manager is used, so this call does not join a message
    // batch even if one is open.
    MyLineReader in = mexBatchManager.getNotBatchedAnswer(baseUrl, params);
    
    // An END reply is not valid for a message request and is converted to error 7; the reader is
    // closed in every case, and a failure while closing is only logged.
    try {
      checkAnswer(in);
      
    } catch (PushEndException exc) {
      throw new PushServerException(7);
      
    } finally {
      try {
        streamLogger.finer("Closing message connection");
        in.close();
      } catch (Throwable exc) {
        streamLogger.log(Level.FINER,"Error closing message connection",exc);
      }
    }
  }
  
  /**
   * Sends a sequenced message that may join a message batch; unlike the plain send, it carries
   * sequence and progressive number so the server can order it.
   */
  void callGuaranteedSendMessageRequest(PushServerProxyInfo proxyInfo, String progr, MessageManager msg, BatchMonitor batchMon)
  throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_message", msg.getMessage());
    params.put("LS_sequence", msg.getSequence());
    params.put("LS_msg_prog", progr);
    // LS_max_wait is sent only for a timeout of zero or more; -1 or below leaves it out.
    if (msg.getDelayTimeout() > -1){
      params.put("LS_max_wait", String.valueOf(msg.getDelayTimeout()));
    }
    // Routing through doControlRequest with the message manager lets batchMon decide between
    // batched and unbatched sending.
    doControlRequest(proxyInfo, params, "/soldanor/send_message.txt", batchMon, mexBatchManager);
  }

  /**
   * Destroys the session with an unbatched control request; an END reply becomes error 7 and the
   * reader is always closed.
   */
  void callDestroyRequest(PushServerProxyInfo proxyInfo)
  throws PushServerException, PushUserException, PushConnException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","destroy");
    
    String baseUrl = proxyInfo.controlAddress + "/soldanor/control.txt";
    
    MyLineReader in = batchManager.getNotBatchedAnswer(baseUrl, params);
    
    try {
      checkAnswer(in);

    } catch (PushEndException exc) {
      throw new PushServerException(7);
      
    } finally {
      try {
        streamLogger.finer("Closing destroy connection");
        in.close();
      } catch (Throwable exc) {
        streamLogger.log(Level.FINER,"Error closing destroy connection",exc);
      }
    }
  }
  
  /**
   * Changes the bandwidth constraint of the running session with an unbatched control request.
   */
  void callConstrainRequest(PushServerProxyInfo proxyInfo, ConnectionConstraints cons)
  throws PushServerException, PushUserException, PushConnException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","constrain");
    
    // The clone is stored in the shared info before sending, so a later callResync with null
    // constraints re-sends these.
    info.constraints = (ConnectionConstraints)cons.clone();
    addConstraints(params, info.constraints);
    
    String baseUrl = proxyInfo.controlAddress + "/soldanor/control.txt";
    
    MyLineReader in = batchManager.getNotBatchedAnswer(baseUrl, params);
    
    try {
      checkAnswer(in);
    } catch (PushEndException exc) {
      throw new PushServerException(7);
    } finally {
      try {
        streamLogger.finer("Closing constrain connection");
        in.close();
      } catch (Throwable exc) {
        streamLogger.log(Level.FINER,"Error closing constrain connection",exc);
      }
    }
  }
  
  
  /**
   * Subscribes one table; optional fields are added only when the table manager supplies them.
   */
  void callTableRequest(PushServerProxyInfo proxyInfo, String tableId, TableManager table, BatchMonitor batchMon)
  throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","add");
    params.put("LS_table", tableId);
    params.put("LS_id", table.getGroup());
    params.put("LS_mode", table.getMode());
    params.put("LS_schema", table.getSchema());
    
    if (table.getDataAdapter() != null) {
      params.put("LS_data_adapter", table.getDataAdapter());
    }
    if (table.getSelector() != null) {
      params.put("LS_selector", table.getSelector());
    }

    // A snapshot request sends the distinct snapshot length when one is set, otherwise just
    // "true".
    if (table.isSnapshot()) {
      if (table.getDistinctSnapshotLength() != null) {
        params.put("LS_Snapshot", table.getDistinctSnapshotLength().toString());
      } else {
        params.put("LS_Snapshot", "true");
      }        
    } 

    if (table.getStart() != null) {
      params.put("LS_start",table.getStart().toString());
    }
    if (table.getEnd() != null) {
      params.put("LS_end",table.getEnd().toString());
    }
    // Unfiltered takes precedence: when set, any configured max frequency is not sent.
    if (table.isUnfiltered()) {
      params.put("LS_requested_max_frequency", "unfiltered");
    } else if (table.getMaxFrequency() != null) {
      params.put("LS_requested_max_frequency", table.getMaxFrequency().toString());
    }
    if (table.getMaxBufferSize() != null) {
      params.put("LS_requested_buffer_size", table.getMaxBufferSize().toString());
    }

    doControlRequest(proxyInfo, params, batchMon);
  }
  
  /**
   * Subscribes several items in one request, with per-item parameters numbered from 1 (item 0 uses
   * LS_table1 and LS_id1); tableIds must hold at least getNumItems entries.
   */
  void callItemsRequest(PushServerProxyInfo proxyInfo, String[] tableIds, VirtualTableManager table, BatchMonitor batchMon)
  throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","add");
    params.put("LS_mode", table.getMode());
    params.put("LS_schema", table.getSchema());
    
    if (table.getDataAdapter() != null) {
      params.put("LS_data_adapter", table.getDataAdapter());
    }
    // Selector, snapshot, frequency and buffer settings come from the shared table manager, so
    // each numbered item repeats the same values.
    for (int i = 0; i < table.getNumItems(); i++) {
      params.put("LS_table"+(i+1), tableIds[i]);
      params.put("LS_id"+(i+1), table.getItemName(i));
      if (table.getSelector() != null) {
        params.put("LS_selector"+(i+1), table.getSelector());
      }
      if (table.isSnapshot()) {
        if (table.getDistinctSnapshotLength() != null) {
          params.put("LS_Snapshot"+(i+1), table.getDistinctSnapshotLength().toString());
        } else {
          params.put("LS_Snapshot"+(i+1), "true");
        }
      }
      if (table.isUnfiltered()) {
        params.put("LS_requested_max_frequency"+(i+1), "unfiltered");
      } else if (table.getMaxFrequency() != null) {
        params.put("LS_requested_max_frequency"+(i+1), table.getMaxFrequency().toString());
      }
      if (table.getMaxBufferSize() != null) {
        params.put("LS_requested_buffer_size"+(i+1), table.getMaxBufferSize().toString());
      }
    }
    doControlRequest(proxyInfo, params, batchMon);
  }

  /**
   * Reconfigures the listed tables, numbered from 1 like the other multi-table requests; the
   * request is always sent unbatched because the monitor passed is null.
   */
  void callReconf(PushServerProxyInfo proxyInfo, String[] tableIds, SubscriptionConstraints constr)
  throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","reconf");

    for (int i = 0; i < tableIds.length; i++) {
      params.put("LS_table"+(i+1), tableIds[i]);
    }
    // The request is sent only when a max frequency is given; otherwise the method returns without
    // contacting the server.
    if (constr.maxFrequency != null) {
      params.put("LS_requested_max_frequency", constr.maxFrequency.toString());
      doControlRequest(proxyInfo, params, null);
    }

  }

  /**
   * Unsubscribes the listed tables in one request, numbered LS_table1, LS_table2 and so on,
   * batched when batchMon is non-null.
   */
  void callDelete(PushServerProxyInfo proxyInfo, String[] tableIds, BatchMonitor batchMon)
  throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","delete");

    for (int i = 0; i < tableIds.length; i++) {
      params.put("LS_table"+(i+1), tableIds[i]);
    }
    
    doControlRequest(proxyInfo, params, batchMon);
  }

  
  /**
   * Activates a push-notification subscription for this device and returns a key built from the
   * subscription id the server replies with.
   */
  MpnKey callMpnActivateRequest(PushServerProxyInfo proxyInfo, String tableId, 
      MpnInfo info, boolean coalescing, BatchMonitor batchMon)
  throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","activate");
    params.put("LS_table", tableId);
    
    SimpleTableInfo tab = info.getTableInfo();
    
    params.put("LS_id", tab.getGroup());
    params.put("LS_mode", tab.getMode());
    params.put("LS_schema", tab.getSchema());
    
    if (tab.getDataAdapter() != null) {
      params.put("LS_data_adapter", tab.getDataAdapter());
    }
    // A max frequency of 0.0 and a buffer size of -1 are treated as unset and not sent.
    if (tab.getRequestedMaxFrequency() != 0.0) {
      params.put("LS_requested_max_frequency", ""+tab.getRequestedMaxFrequency());
    }
    if (tab.getBufferSize() != -1) {
      params.put("LS_requested_buffer_size", "" + tab.getBufferSize());
    }
    
    params.put("PN_type", "GCM");
    
    // Every push-notification request first requires the registrar to hold a registration id and a
    // package name; otherwise SubscrException is thrown before anything is sent.
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    params.put("PN_appId", appId);
    params.put("PN_deviceToken", registrar.getRegistrationId());
    
    params.put("PN_deviceToken", registrar.getRegistrationId());
    
    params.put("PN_coalescing", coalescing ? "true" : "false");

    if (info.getCollapseKey() != null) {
      params.put("PN_collapseKey", info.getCollapseKey());
    }
    // Custom data entries become numbered key/value pairs starting at 1, in the iteration order of
    // the data map.
    if (info.getData().size() > 0) {
      int i = 1;
      for (String key : info.getData().keySet()) {
        String keyval = info.getData().get(key);
        
        params.put("PN_dataKey"+i, key);
        params.put("PN_dataValue"+i, keyval);
        
        i++;
      }
    }
    if (info.getDelayWhileIdle() != null) {
      params.put("PN_delayWhileIdle", info.getDelayWhileIdle());
    }
    if (info.getTimeToLive() != null) {
      params.put("PN_timeToLive", info.getTimeToLive());
    }
    
    if (info.getTriggerExpression() != null) {
      params.put("PN_trigger", info.getTriggerExpression());
    }
    
    // The reply's "SubscriptionId:" prefix is already stripped by checkAnswer, so subId is the
    // bare id.
    String subId = doControlRequest(proxyInfo, params, batchMon);
    
    return new MpnKey(subId);
  }
  

  /**
   * Sends the same parameters as activation plus the existing subscription id; the reply text is
   * not used.
   */
  void callMpnModifyRequest(PushServerProxyInfo proxyInfo, 
      String tableId, MpnKey key, MpnInfo info, BatchMonitor batchMon)
  throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","activate");
    params.put("LS_table", tableId);
    
    SimpleTableInfo tab = info.getTableInfo();
    
    params.put("LS_id", tab.getGroup());
    params.put("LS_mode", tab.getMode());
    params.put("LS_schema", tab.getSchema());
    
    if (tab.getDataAdapter() != null) {
      params.put("LS_data_adapter", tab.getDataAdapter());
    }
    if (tab.getRequestedMaxFrequency() != 0.0) {
      params.put("LS_requested_max_frequency", ""+tab.getRequestedMaxFrequency());
    }
    if (tab.getBufferSize() != -1) {
      params.put("LS_requested_buffer_size", "" + tab.getBufferSize());
    }
    
    params.put("PN_type", "GCM");
    // The subscription id identifies which existing push subscription the server should update.
    params.put("PN_subscriptionId", key.getSubscriptionId());    
    
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    
    params.put("PN_appId", appId);
    params.put("PN_deviceToken", registrar.getRegistrationId());
    params.put("PN_deviceToken", registrar.getRegistrationId());

    if (info.getCollapseKey() != null) {
        params.put("PN_collapseKey", info.getCollapseKey());
    }
    if (info.getData().size() > 0) {
      int i = 1;
      for (String k : info.getData().keySet()) {
        String keyval = info.getData().get(k);
        
        params.put("PN_dataKey"+i, k);
        params.put("PN_dataValue"+i, keyval);
        
        i++;
      }
    }
    if (info.getDelayWhileIdle() != null) {
      params.put("PN_delayWhileIdle", info.getDelayWhileIdle());
    }
    if (info.getTimeToLive() != null) {
      params.put("PN_timeToLive", info.getTimeToLive());
    }
    
    if (info.getTriggerExpression() != null) {
      params.put("PN_trigger", info.getTriggerExpression());
    }

    // Only success or failure matters here; checkAnswer throws on any error reply.
    doControlRequest(proxyInfo, params, batchMon);

  }
  
  /**
   * Deactivates all push subscriptions of this device, optionally filtered by status, and returns
   * the keys the server reports.
   */
  List<MpnKey> callMpnDeactivateRequest(PushServerProxyInfo proxyInfo, MpnSubscriptionStatus status, BatchMonitor batchMon)
      throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","deactivate");
    
    params.put("PN_type", "GCM");
    
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    params.put("PN_appId", appId);
    params.put("PN_deviceToken", registrar.getRegistrationId());

    // PN_reportIds asks the reply to list the affected ids, which are parsed below.
    params.put("PN_reportIds", "true");

    if (status != null) {
      params.put("PN_subscriptionStatus", status.name());
    }
    
    String tmp = doControlRequest(proxyInfo, params, batchMon);
    
    // The reply is a comma-separated list of ids, so "a,b" yields two keys.
    String[] subIds = tmp.split(",");
    ArrayList<MpnKey> subs = new ArrayList<MpnKey>();
    for (String line : subIds) {
      subs.add(new MpnKey(line));
    }
    return subs;
  }
  
  
  /**
   * Deactivates a single push subscription identified by key; the reply content is not used.
   */
  void callMpnDeactivateRequest(PushServerProxyInfo proxyInfo, MpnKey key, BatchMonitor batchMon)
      throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","deactivate");
    
    params.put("PN_type", "GCM");
    
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    params.put("PN_appId", appId);
    params.put("PN_deviceToken", registrar.getRegistrationId());

    params.put("PN_subscriptionId", key.getSubscriptionId());

    doControlRequest(proxyInfo, params, batchMon);
      
  }

  
  /**
   * Lists this device's push subscriptions, optionally filtered by status, as a map from key to
   * subscription info.
   */
  Map<MpnKey,MpnInfo> callMpnInquireRequest(PushServerProxyInfo proxyInfo, 
      MpnSubscriptionStatus status, BatchMonitor batchMon)
      throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","inquire");
    
    params.put("PN_type", "GCM");
    
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    params.put("PN_appId", appId);
    params.put("PN_deviceToken", registrar.getRegistrationId());

    if (status != null) {
      params.put("PN_subscriptionStatus", status.name());
    }
    
    params.put("PN_reportAsMap", "true");
    
    String tmp = doControlRequest(proxyInfo, params, batchMon);
    
    // Escapes are decoded before the JSON text reaches the translator; a malformed escape gives
    // error 5.
    tmp = deUNIcode(tmp);
    
    assert LSClient.jsonTranslator != null;
    return LSClient.jsonTranslator.extractMap(tmp);
  }
  

  /**
   * Fetches the details of one push subscription by key, decoding the reply and parsing it as a
   * JSON list.
   */
  MpnInfo callMpnInquireRequest(PushServerProxyInfo proxyInfo, MpnKey key, BatchMonitor batchMon)
      throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","inquire");
    
    params.put("PN_type", "GCM");
    
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    params.put("PN_appId", appId);
    params.put("PN_deviceToken", registrar.getRegistrationId());

    params.put("PN_subscriptionId", key.getSubscriptionId());
    
    String tmp = doControlRequest(proxyInfo, params, batchMon);
    
    tmp = deUNIcode(tmp);
    
    assert LSClient.jsonTranslator != null;
    List<MpnInfo> lst = LSClient.jsonTranslator.extractList(tmp);

    // Exactly one entry must come back for a single key; anything else is logged and gives error
    // 7.
    if (lst.size() != 1) {
      protLogger.finer("Inquiry of push notifications returned unexpected response: " + lst);
      throw new PushServerException(7);
    }
    
    return lst.get(0);
  }

  
  /**
   * Fetches the status of one push subscription together with the device status and the time each
   * was last set.
   */
  MpnStatusInfo callMpnInquireStatusRequest(PushServerProxyInfo proxyInfo, MpnKey key, BatchMonitor batchMon)
      throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","inquire_status");
    
    params.put("PN_type", "GCM");
    
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    params.put("PN_appId", appId);
    params.put("PN_deviceToken", registrar.getRegistrationId());

    params.put("PN_subscriptionId", key.getSubscriptionId());
    
    params.put("PN_reportDate", "true");
    params.put("PN_reportDeviceStatus", "true");

    String tmp = doControlRequest(proxyInfo, params, batchMon);
    
    // The reply must have exactly four space-separated fields: subscription status name, its time
    // in milliseconds, device status name and its time; any other count gives error 7.
    String[] parts = tmp.split(" ");
    if (parts.length != 4) {
      protLogger.finer("Inquiry of push notifications status returned unintelligible response: " + tmp);
      throw new PushServerException(7);
    }
    
    // An unknown status name or non-numeric time surfaces as the unchecked exception from valueOf
    // or parseLong, not as PushServerException.
    MpnSubscriptionStatus stat = MpnSubscriptionStatus.valueOf(parts[0]);
    
    long l = Long.parseLong(parts[1]);
    // A negative time means no date, so "1500" gives a Date at 1500 ms and "-1" gives null.
    Date statDate = l < 0 ? null : new Date(l);
    
    MpnDeviceStatus devStat = MpnDeviceStatus.valueOf(parts[2]);
    
    l = Long.parseLong(parts[3]);
    Date statDevDate = l < 0 ? null : new Date(l);
    
    return new MpnStatusInfo(stat, statDate, devStat, statDevDate);
  }

  
  /**
   * Asks the server to move this device's push subscriptions from the previous registration id to
   * the current one and returns how many were affected.
   */
  MpnRegistrationIdChangeInfo callMpnChangeRegistrationIdRequest(PushServerProxyInfo proxyInfo, BatchMonitor batchMon)
      throws PushServerException, PushUserException, PushConnException, SubscrException
  {
    HashMap<String,String> params = new HashMap<String,String>(); 
    params.put("LS_session", proxyInfo.sessionId);
    params.put("LS_op","change_token");
    
    params.put("PN_type", "GCM");
    
    MpnRegistrar registrar = LSClient.registrar;
    assert registrar != null;
    if (registrar.getRegistrationId() == null) {
      throw new SubscrException("Device has not been registered");
    }
    // Both the current and the previous registration id must be known; the previous one identifies
    // the device, the current one is sent as the new token.
    if (registrar.getPreviousRegistrationId() == null) {
      throw new SubscrException("There is no previous registration ID");
    }
    String appId = registrar.getPackageName();
    if (appId == null) {
      throw new SubscrException("Couldn't retrieve an appropriate application package name");
    }
    params.put("PN_appId", appId);
    params.put("PN_newDeviceToken", registrar.getRegistrationId());

    params.put("PN_deviceToken", registrar.getPreviousRegistrationId());

    String tmp = doControlRequest(proxyInfo, params, batchMon);
    
    int count;
    try {
      // The reply must be a plain integer count; otherwise it is logged and gives error 7.
      count = Integer.parseInt(tmp);
    } catch (NumberFormatException exc) {
      protLogger.finer("Change of device token returned unexpected response: " + tmp);
      throw new PushServerException(7);

    }
    
    return new MpnRegistrationIdChangeInfo(count);
  }
  
  
  /**
   * Shorthand for control requests: the control.txt endpoint with the control batch manager.
   */
  private String doControlRequest(PushServerProxyInfo proxyInfo, HashMap<String,String> params, BatchMonitor batchMon)
  throws PushServerException, PushUserException, PushConnException, SubscrException 
  {
    return doControlRequest(proxyInfo, params, "/soldanor/control.txt", batchMon, batchManager);
  }
  
  /**
   * Sends one request through the given batch manager and returns the reply text from checkAnswer,
   * with an END reply turned into error 7.
   */
  private String doControlRequest(PushServerProxyInfo proxyInfo, HashMap<String,String> params, String ending, BatchMonitor batchMon, BatchManager selectedBatchManager)
  throws PushServerException, PushUserException, PushConnException, SubscrException 
  {
    
    String baseUrl = proxyInfo.controlAddress + ending;
    
    MyLineReader in;
    // A non-null monitor makes the request join the manager's current batch; null sends it alone.
    if (batchMon != null) {
      in = selectedBatchManager.getAnswer(baseUrl, params, batchMon);
    } else {
      in = selectedBatchManager.getNotBatchedAnswer(baseUrl, params);
    }
    
    try {
      return checkAnswer(in);
      
    } catch (PushEndException exc) {
      throw new PushServerException(7);
      
    } finally {
      try {
        // Close is called on batched readers too, but the closing message is logged only for
        // readers that own their own connection.
        if (!(in instanceof BatchedLineReader)) {
          streamLogger.finer("Closing control connection");
        }
        in.close();
      } catch (Throwable exc) {
        streamLogger.log(Level.FINER,"Error closing control connection",exc);
      }
    }

  }
  
  
  /**
   * Starts a control batch on the control address of the current session; control requests passed
   * a monitor then go through this manager.
   */
  void startControlBatch(PushServerProxyInfo proxyInfo) {

    String baseUrl = proxyInfo.controlAddress + "/soldanor/control.txt";

    batchManager.startBatch(baseUrl);
  }
  
  
  /**
   * Starts a message batch on the send_message endpoint, kept apart from the control batch.
   */
  void startMessageBatch(PushServerProxyInfo proxyInfo) {
    
    String baseUrl = proxyInfo.controlAddress + "/soldanor/send_message.txt";
    
    mexBatchManager.startBatch(baseUrl);
    
  }
  
  /**
   * Ends the current control batch; message batches are unaffected.
   */
  void closeControlBatch() {
    batchManager.closeBatch();
  }
  
  void closeMessageBatch() {
    mexBatchManager.closeBatch();
  }
  
  
  /**
   * Aborts both batches together, so neither manager keeps a pending batch.
   */
  void abortBatches() {
    batchManager.abortBatch();
    mexBatchManager.abortBatch();
  }

  
  /**
   * Reads the first reply line and returns "OK" or the text after a known success prefix (e.g.
   * "SubscriptionId:abc" returns "abc"); every other reply is turned into an exception.
   */
  String checkAnswer(MyLineReader in) 
  throws PushConnException, PushServerException, PushUserException, PushEndException
  {
    String ret;

    // A reply with no line at all gives error 6.
    ret = in.readLine();
    streamLogger.finest("Read answer: " + ret);
    if (ret == null) {
      throw new PushServerException(6);      
    }
    
    if (ret.equals("OK")) {
      protLogger.fine("Request successful");

    } else if (ret.equals("ERROR")) {
      // An ERROR reply must be followed by a numeric code line and may be followed by a message; a
      // missing code gives error 4, a missing message uses a default text, and a non-numeric code
      // gives error 5 with that text.
      String soft = in.readLine();
      streamLogger.finest("Read error code: " + soft);
      if (soft == null) {
        throw new PushServerException(4);
      }
      String msg = in.readLine();
      streamLogger.finest("Read error message: " + msg);
      if (msg == null) {
        msg = "Request refused";
      }
      int code;
      try {
        code = Integer.parseInt(soft);
      } catch (NumberFormatException exc) {
        protLogger.log(Level.FINER,"Error in received answer",exc);
        throw new PushServerException(5, soft);
      }
      throw new PushUserException(code,msg);
    
    } else if (ret.equals("END")) {
      // END followed by a missing or empty line throws PushEndException without a code; a numeric
      // line carries that code and anything else gives error 5.
      String line = in.readLine();
      if (line == null || line.length() == 0) {
        streamLogger.finest("Read end with no code");
        throw new PushEndException();
      }
      try {
        int code = Integer.parseInt(line);
        streamLogger.finest("Read end with code: " + code);
        throw new PushEndException(code);
      } catch (NumberFormatException exc) {
        protLogger.log(Level.FINER,"Error in received answer",exc);
        throw new PushServerException(5, line);
      }
    } else if (ret.equals("SYNC ERROR")) {
      // SYNC ERROR is reported as error 8, distinct from malformed replies.
      throw new PushServerException(8);
      
    } else if (ret.startsWith("SubscriptionId:")) {
      // Each success prefix is stripped so callers get only the payload, such as a comma-separated
      // id list or a count.
      ret = ret.substring("SubscriptionId:".length());
      streamLogger.finest("Read subscription ID: " + ret);
      protLogger.fine("Request successful");
      
    } else if (ret.startsWith("Subscriptions:")) {
      ret = ret.substring("Subscriptions:".length());
      streamLogger.finest("Read subscriptions: " + ret);
      protLogger.fine("Request successful");

    } else if (ret.startsWith("SubscriptionStatus:")) {
      ret = ret.substring("SubscriptionStatus:".length());
      streamLogger.finest("Read subscription status: " + ret);
      protLogger.fine("Request successful");

    } else if (ret.startsWith("RestoredSubscriptions:")) {
      ret = ret.substring("RestoredSubscriptions:".length());
      streamLogger.finest("Read restored subscriptions: " + ret);
      protLogger.fine("Request successful");
      
    } else if (ret.startsWith("DeactivatedSubscriptions:")) {
      ret = ret.substring("DeactivatedSubscriptions:".length());
      streamLogger.finest("Read deactivated subscriptions: " + ret);
      protLogger.fine("Request successful");

    } else {
      // Any unrecognized first line is error 5, carrying the line for diagnosis.
      throw new PushServerException(5, ret);
    }
    return ret;
  }  

  
  /**
   * Reads one stream line and either returns it as data, returns null for a probe or an empty
   * line, or throws for LOOP, END or a closed stream; callers loop on null.
   */
  String waitCommand(MyLineReader in)
  throws PushConnException, PushLengthException, PushServerException, PushEndException
  {
    String line = in.readLine();
    if (streamLogger.isLoggable(Level.FINEST)) {
      streamLogger.finest("Read data: " + line);
    }

    // A null read means the stream has ended, reported as PushConnException rather than a server
    // error.
    if (line == null) {
      throw new PushConnException("Connection end");
    }
    
    // An empty line is logged as a warning and falls through to return null, like a probe.
    if (line.length() == 0) {
      protLogger.warning("Unexpected empty line; ignored");
    
    } else if (line.equals("PROBE")) {
      protLogger.finest("Got probe event");
      return null;
    
    } else if (line.startsWith("LOOP")) {
      // "LOOP" alone gives 0 and "LOOP 2000" gives 2000; "LOOPx" or a non-numeric value after the
      // space gives error 5.
      String sval = line.substring("LOOP".length());
      long val;
      if (sval.length() == 0) {
        //no content length
        val = 0;
      } else if (sval.charAt(0) == ' ') {
        //"poll every" parameter available
        try {
          val = Long.parseLong(sval.substring(1));
        } catch (NumberFormatException exc) {
          throw new PushServerException(5,line);
        }
      } else {
        throw new PushServerException(5,line);
      }
      // Zero means the response content length was reached; any other value is the delay before
      // the next poll, and both end the stream via PushLengthException.
      if (val == 0) {
        protLogger.fine("Got notification for response content length reached");
      } else {
        protLogger.finer("Poll completed; next in " + val + " ms");
      }
      throw new PushLengthException(val);
    
    } else if (line.startsWith("END")) {
      // "END" alone ends without a code and "END 41" with code 41; any other text after END gives
      // error 5.
      String sval = line.substring("END".length());
      if (sval.length() == 0) {
        //no code
        protLogger.fine("Got notification for server originated connection closure with no code");
        throw new PushEndException();
      }
      if (sval.charAt(0) != ' ') {
        throw new PushServerException(5, line);
      }
      try {
        int val = Integer.parseInt(sval.substring(1));
        protLogger.fine("Got notification for server originated connection closure with code " + val);
        throw new PushEndException(val);
      } catch (NumberFormatException exc) {
        throw new PushServerException(5, line);
      }
    } else {
      return line;
    }
    
    return null;

  }

  
  /**
   * Turns one data line into an event: MSG lines become message outcomes, all others become item
   * updates, end-of-snapshot or overflow notices.
   */
  ServerUpdateEvent parsePushData(String line) throws PushServerException {

    ServerUpdateEvent ev = null;
    
    if (line.startsWith("MSG"))  {
      //ACKs and message failures
      boolean parsed = false;
      // The split limit of 6 keeps commas in the error message inside the last field, so
      // "MSG,s,3,ERR,12,bad, really" gives message "bad, really".
      String[] data = line.split(",",6);
      if ((data != null) && (data.length == 4) && (data[3].equals("DONE"))) {
        try {
          ev = new ServerUpdateEvent(data[1], Integer.parseInt(data[2]));
          parsed = true;
        } catch (Throwable exc) {
          // error case, will manage with the other one
        }
      }
      
      // The DONE form needs exactly four fields and the ERR form exactly six with numeric
      // progressive and code; any other shape or failed parse gives error 5.
      if (!parsed) {
        if ((data != null) && (data.length == 6) && (data[3].equals("ERR"))) {
          try {
            ev = new ServerUpdateEvent(data[1], Integer.parseInt(data[2]), Integer.parseInt(data[4]), data[5]);
            parsed = true;
          } catch (Throwable exc) {
            // error case
          }
        }
      }
      
      if (!parsed) {
        throw new PushServerException(5,line);
      }

    } else {
      //regular update
      
            
      String leftPart;
      String rightPart = null;
      
      // Despite its name this holds the first '|' position; a line without '|' must end in ",EOS"
      // or ",OVn" after its last comma, so "2,1,EOS" splits into "2,1" and "EOS".
      int commaPos = line.indexOf('|');
      if (commaPos == -1) {
        //no EOS or Overflow
        commaPos = line.lastIndexOf(',');
        // A line with neither '|' nor a comma cannot hold indices and gives error 5.
        if (commaPos == -1) {
          throw new PushServerException(5,line);
        }
        leftPart = line.substring(0, commaPos);
        rightPart = line.substring(commaPos+1);
        
      } else {
        leftPart = line.substring(0, commaPos);
      }
      

      //extract itemIndex and commandIndex
      commaPos = leftPart.indexOf(',');
      // The left part splits at its first comma into item and command indices, so "2,1" gives "2"
      // and "1"; with no comma it is error 5.
      if (commaPos == -1) {
        throw new PushServerException(5,line);
      }
      String itemInd = leftPart.substring(0,commaPos);
      String commandInd = leftPart.substring(commaPos+1);
      
      // rightPart is set only for lines without '|', so these notices never carry field values.
      if (rightPart != null) {
        //EOS or Overflow
        if (rightPart.equals("EOS")) {
          return new ServerUpdateEvent(itemInd, commandInd, true);
          
        } else if (rightPart.startsWith("OV")) {
          // "OV7" gives an overflow size of 7; a non-numeric size gives error 5.
          int olSize;
          try {
            olSize = Integer.parseInt(rightPart.substring("OV".length()));
          } catch (Exception exc) {
            throw new PushServerException(5,line);        
          }
          return new ServerUpdateEvent(itemInd, commandInd, olSize); 
          
        } else {
          throw new PushServerException(5,line);
        }
      }
      
      //event 
      ev = new ServerUpdateEvent(itemInd, commandInd);
    
      //field list
      int i = line.indexOf('|'); //start from the first field separator
      // Each field is the text between one '|' and the next or the end of line, so "1,1|a||$|#|$x"
      // yields "a", UNCHANGED, "", null and "x", and a trailing '|' adds one UNCHANGED value.
      while (i < line.length()) {
        int newPos = line.indexOf('|', i+1);
        if (newPos == -1) {
          // last field
          newPos = line.length();
        }

        // An empty field means the value did not change since the previous update.
        if (newPos == i+1) {
          // empty field
          ev.addValue(ServerUpdateEvent.UNCHANGED);
        } else {         
          String tmp = line.substring(i+1, newPos);         
          // A lone "$" is an empty string and a lone "#" is null; a longer value starting with
          // either has that first character stripped before decoding.
          if ((tmp.length() == 1) && (tmp.charAt(0) == '$')) {
            ev.addValue("");
          } else if ((tmp.length() == 1) && (tmp.charAt(0) == '#')) {
            ev.addValue(null);
          } else if ((tmp.charAt(0) == '$') || (tmp.charAt(0) == '#')) {
            tmp = tmp.substring(1);
            ev.addValue(deUNIcode(tmp));
          } else {
            ev.addValue(deUNIcode(tmp));
          }
        }
        i = newPos;    
      
      }
    }
    if (protLogger.isLoggable(Level.FINEST)) {
      protLogger.finest("Read " + ev);
    }
    
    return ev;
  }


   private static String deUNIcode(String str)
   throws PushServerException
   {
   int slen = str.length();
   char[] sarr = str.toCharArray();
   
   StringBuffer buf = new StringBuffer(slen);
   
   int platchp = 0;
   
   // platchp marks the start of the next run still to copy; the loop only ends by returning at the
   // end of input or by throwing.
   while (true) {
     //look for the next escape character
     int argchp = platchp;
     // Scans forward to the next backslash, which must begin an escape.
     while ((argchp < slen) && (sarr[argchp] != '\\')) {
       argchp++;
     }
     
     if (argchp >= slen) {
       buf.append(sarr, platchp, argchp-platchp);
       return buf.toString();
     }
     // Each backslash must be followed by 'u' and four more characters; a trailing backslash or
     // any other escape gives error 5.
     if ((argchp+6 > slen) 
         || (sarr[argchp+1] != 'u')) {
       //unicode escape character not found
       protLogger.log(Level.FINER,"Encoding error in received answer");
       throw new PushServerException(5,str);
     }
     String where = new String(sarr, argchp+2, 4);
     
     try {
       // The decoded character overwrites the backslash in the array, so the next append copies
       // the preceding run and that character together.
       sarr[argchp] = (char)Integer.parseInt(where, 16);
     } catch (Exception exc) {
       //not readable hexadecimal number
       protLogger.log(Level.FINER,"Encoding error in received answer");
       throw new PushServerException(5,str);
     }
     // Copies the run plus the decoded character, then skips the six escape characters.
     buf.append(sarr, platchp, argchp+1-platchp);
     platchp = argchp+6;
   }
 }
}
