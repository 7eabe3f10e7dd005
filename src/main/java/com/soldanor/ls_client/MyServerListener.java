/*
 * Relays the connection, session, table-update and message events that ServerManager raises to the
 * user's ConnectionListener callbacks, running them on executor threads instead of the caller's
 * thread. Two single-thread executors are used, one for connection and data notifications and one
 * for message outcomes. They are either static and shared by all instances when
 * HttpProvider.asyncEnabled is set, or created per instance as non-daemon threads. Most relays
 * first ask the owner for the active listener of initialPhase and return false when there is none
 * or when failed is set. onEnd, onReconnectTimeout, both onFailure variants and onClosed set
 * failed, which silences later relays.
 */
package com.soldanor.ls_client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessControlException;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to be used for communication with the ServerManager instance.
 * When notifying actual users, this listener uses a separated thread which receives
 * a notification queue.
 */
class MyServerListener implements ServerManager.ServerListener {

    /**
     * Set by the terminal events; the synchronized relays read and write it under this object's
     * monitor, so once it is set they queue nothing more, except onClosed, which still queues its
     * close callback.
     */
    private boolean failed= false;

    private final LSClient owner;
    private final ConnectionListener initialListener;
    /**
     * Passed to owner.getActiveListener on each relay; a null result makes the relay drop the
     * event and return false.
     */
    private final int initialPhase;
    private final ExecutorService myCallbackSender;
    private final ExecutorService myMessageCallbackSender;
    private final boolean extendedSessionInfo;

    private static String NO_EXT_ONSESSION= "Couldn't find the expected \"onSessionStartedExt\" method; using \"onSessionStarted\"";
    private static String NO_NEW_ONSESSION= "Couldn't find the new public \"onSessionStarted\" implementation, falling back to the old version";
    private static String NO_ANY_ONSESSION= "Couldn't find any onSessionStarted implementation";

    private static Logger actionsLogger= Logger.getLogger("com.soldanor.ls_client.actions");


    MyServerListener(LSClient owner, ConnectionListener initialListener, int initialPhase) {
        this.owner= owner;
        this.initialListener= initialListener;
        this.initialPhase= initialPhase;

        // Called before asyncEnabled is read below, so the choice of shared or private executors
        // sees any effect of the check.
        if (HttpProvider.asyncEnablable)
        	HttpProvider.checkAsyncProp();
        
        if (HttpProvider.asyncEnabled) {
	        // The static lock makes concurrent constructors create the shared pair once; both are
	        // assigned together, so they are non-null together.
	        synchronized (sharedSendersLock) {
	
		        if (mySharedCallbackSender == null) {
		        	mySharedCallbackSender = ServerManager.createSingleThreadExecutor("Shared notifications queue");
		        	mySharedMessageCallbackSender = ServerManager.createSingleThreadExecutor("Shared messages notifications queue");
		        }
		        
		        myCallbackSender = mySharedCallbackSender;
		        myMessageCallbackSender = mySharedMessageCallbackSender;
	        }
	        
        } else {
	        // These private executors are shut down by onClosed and onEndMessages, unlike the
	        // shared ones.
	        myCallbackSender= ServerManager.createSingleNonDaemonThreadExecutor("Notifications queue");
	        myMessageCallbackSender= ServerManager.createSingleNonDaemonThreadExecutor("Messages notifications queue");
        }

        
        String extended_session= null;
        // A security manager refusing the read leaves the value null, which disables extended
        // session info.
        try {
          extended_session= System.getProperty("soldanor.extended_session_info");
        } catch (AccessControlException ace) {}
        
        if (extended_session!=null) {
	        // Only the text "true" in any letter case enables it; values such as "1" or "yes"
	        // leave it false.
	        extendedSessionInfo= extended_session.equalsIgnoreCase("true");
	        if (extendedSessionInfo)
	        	actionsLogger.log(Level.FINER, "Extended session info enabled");
	    } else
	   		extendedSessionInfo= false;
    }

	/**
	 * Created lazily by the first async-mode constructor; onClosed and onEndMessages compare
	 * against these by identity and skip shutting them down.
	 */
	private static ExecutorService mySharedCallbackSender;
	private static ExecutorService mySharedMessageCallbackSender;

	private final static Object sharedSendersLock= new Object();
        
    /**
     * Always notifies initialListener, not the active listener, and does not consult failed.
     */
    public void onConnectionEstablished() {
        myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        initialListener.onConnectionEstablished();
                    } catch (Throwable t) {}
                } 
        });
    }

    /**
     * Like onConnectionEstablished, this targets initialListener and ignores failed; exceptions
     * from either delivery path are swallowed.
     */
    public void onSessionStarted(final String sessionID, final boolean isPolling, final String controlLink) {
    	myCallbackSender.execute(new Runnable() {
            public void run() {
                try {
                	if (extendedSessionInfo)
                		sendExtendedSessionInfo(initialListener, sessionID, isPolling, controlLink);
                	else
                		sendSessionInfo(initialListener, isPolling, controlLink);
                } catch (Throwable t) {}
            } 
    	});
    }

    /**
     * The table update runs on the calling thread, not an executor; only a resulting data error is
     * queued, via onDataError, and true is still returned.
     */
    public boolean onUpdate(TableManager table, ServerUpdateEvent values) {
        ConnectionListener currentListener= owner.getActiveListener(initialPhase);
        
        if (currentListener != null) {

            try {
                table.doUpdate(values);
            } catch (PushServerException pse) {
            	actionsLogger.log(Level.FINER, "Error in received values", pse);
                onDataError(pse);
            }
            return true;
        } else
            return false;
    }

    public boolean onMessageOutcome(MessageManager message, SequenceHandler sequence, ServerUpdateEvent values, Exception exception) {
    	// A null values means the message was aborted with exception; otherwise the outcome is
    	// recorded. If the setter reports false, a MESSAGE_ERROR data error is raised and no
    	// notification is queued.
    	if (values == null ? !message.setAbort(exception) : !message.setOutcome(values)) {
    		onDataError(new PushServerException(PushServerException.MESSAGE_ERROR));
    		return false;
    	}
    	// Unordered messages are notified one by one, by the progressive number captured here,
    	// with no wait for earlier ones.
    	if (message.getSequence().equals("UNORDERED_MESSAGES")) {
    		final int num= message.getProg();
    		myMessageCallbackSender.execute(new Runnable() {
    			public void run() {
    	    		MessageManager manager= sequence.ifHasOutcomeExtractIt(num);
    	    		if (manager != null) {
    	    			try {
    	    				manager.notifyListener();
    	    			} catch (PushServerException pse) {
    	    				onDataError(pse);
    	    			} catch (Throwable t) {}
    	    		}
    			}
    		});

    	} else {
    		// Ordered sequences: each task keeps notifying whatever the sequence hands out until
    		// it returns null. Because the executor has a single thread, tasks drain the sequence
    		// one after another and never concurrently.
    		myMessageCallbackSender.execute(new Runnable() {
    			public void run() {
            		while (true) {
            			MessageManager manager= sequence.ifFirstHasOutcomeExtractIt();
            			if (manager == null)
            				break;
            	    	try {
            	    		manager.notifyListener();
            	    	} catch (PushServerException pse) {
            	    		onDataError(pse);
            	    	} catch (Throwable t) {}
            		}
                } 
    		});
    	}
    	return true;
    }

    /**
     * Only a private message executor is shut down; the shared one must keep serving other
     * instances.
     */
    public void onEndMessages() {
    	if (myMessageCallbackSender != mySharedMessageCallbackSender)
    		myMessageCallbackSender.shutdown();
    }

    public synchronized boolean onNewBytes(final long bytes) {
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onNewBytes(bytes);
                    } catch (Throwable t) {}
                } 
            });
            return true;
        } else
            return false;
    }


    /**
     * Also used internally by onUpdate and onMessageOutcome, so data errors are dropped too once
     * failed is set or no listener is active.
     */
    public synchronized boolean onDataError(final PushServerException e) {
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onDataError(e);
                    } catch (Throwable t) {}
                } 
            });
            return true;
        } else
            return false;
    }

    /**
     * Targets initialListener and queues only for ExtConnectionListener implementations.
     */
    public synchronized void onStreamingReturned() {
	    if (initialListener instanceof ExtConnectionListener && !failed) {
	        myCallbackSender.execute(new Runnable() {
	            public void run() {
	                ((ExtConnectionListener)initialListener).onStreamingReturned();
	            } 
	        });
		  }
    }

    public synchronized boolean onEnd(final int cause) {
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
        	// Set before queueing, so a second terminal event (end, failure, timeout) returns
        	// false and the listener gets at most one of them.
        	failed= true;
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onEnd(cause);
                    } catch (Throwable t) {}
                } 
            });
            return true;
        } else
            return false;
    }

    public synchronized boolean onActivityWarning(final boolean warningOn) {
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            myCallbackSender.execute(new Runnable(){
                public void run() {
                    try {
                        activeListener.onActivityWarning(warningOn);
                    } catch (Throwable t) {}
                } 
            });
            return true;
        } else
            return false;
    }

    /**
     * ExtConnectionListener implementations receive onConnectTimeout; plain listeners receive
     * onFailure; both get a RECONNECTION_TIMEOUT exception.
     */
    public synchronized boolean onReconnectTimeout() {
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            failed= true;
            final PushServerException rte= new PushServerException(PushServerException.RECONNECTION_TIMEOUT);
            if (activeListener instanceof ExtConnectionListener) {
                myCallbackSender.execute(new Runnable(){
                    public void run() {
                        ((ExtConnectionListener)activeListener).onConnectTimeout(rte);
                    } 
                }); 
            } else {
                myCallbackSender.execute(new Runnable(){
                    public void run() {
                        try {
                            activeListener.onFailure(rte);
                        } catch (Throwable t) {}
                    } 
                });
            }
            return true;
        } else
            return false;
    }

    /**
     * Unlike onReconnectTimeout, this does not set failed, so later events are still relayed.
     */
    public synchronized void onConnectTimeout() {
    	if (initialListener instanceof ExtConnectionListener && !failed) {
    		final PushServerException rte= new PushServerException(PushServerException.RECONNECTION_TIMEOUT);
    		myCallbackSender.execute(new Runnable() {
    			public void run() {
            		((ExtConnectionListener)initialListener).onConnectTimeout(rte);
            	} 
    		});
    	}
    }

    public synchronized void onConnectException(final Exception incapsulatingExc) {
    	if (initialListener instanceof ExtConnectionListener && !failed) {
    		myCallbackSender.execute(new Runnable() {
    			public void run() {
    		        try {
    		        	((ExtConnectionListener)initialListener).onConnectException(incapsulatingExc);
    		        } catch (Throwable t) {}
    	        } 
    		});
    	}
    }

    /**
     * Same shape as onEnd: one terminal notification, then failed blocks the rest.
     */
    public synchronized boolean onFailure(final PushServerException e) {
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            failed= true;
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onFailure(e);
                    } catch (Throwable t) {}
                } 
            });
        } else
            return false;
        return true;
    }

    public synchronized boolean onFailure(final PushConnException e) {
        final ConnectionListener activeListener= owner.getActiveListener(initialPhase);
        if (activeListener != null && !failed) {
            failed= true;
            myCallbackSender.execute(new Runnable() {
                public void run() {
                    try {
                        activeListener.onFailure(e);
                    } catch (Throwable t) {}
                } 
            });
        } else
            return false;
        return true;
    }

    /**
     * Closing is requested from the owner only while a listener is active; otherwise nothing
     * happens and false is returned.
     */
    public boolean onClose() {
        if (owner.getActiveListener(initialPhase) != null) {
            owner.closeConnection();
            return true;
        } else
            return false;
    }

    public synchronized void onClosed(final ConnectionListener closedListener) {
        // Set unconditionally, even with no listener, so every later synchronized relay is
        // dropped.
        failed= true;
        if (closedListener != null) {
        	myCallbackSender.execute(new Runnable(){
        		public void run() {
        			try {
        				closedListener.onClose();
        			} catch (Throwable t) {}
        		}
        	});
        }
        // shutdown comes after queueing the close callback; ExecutorService.shutdown still runs
        // tasks already submitted, so onClose is delivered before the thread ends.
        if (myCallbackSender != mySharedCallbackSender)
        	myCallbackSender.shutdown();
    }
    
    /**
     * getMethod finds only a public onSessionStartedExt(String, boolean), inherited ones included,
     * on the listener's runtime class. If it is absent or lookup is refused, a warning is logged
     * and the plain sendSessionInfo path is used. Failures during the invocation itself are
     * swallowed without fallback.
     */
    public static void sendExtendedSessionInfo(ConnectionListener initialListener, String sessionID, boolean isPolling, String controlLink) {
        try {
            Method onSessionStartedExt= initialListener.getClass().getMethod("onSessionStartedExt", new Class [] {
                String.class,
                boolean.class
            });
            try {
                onSessionStartedExt.invoke(initialListener, new Object [] {sessionID, new Boolean(isPolling)});
            } catch (IllegalAccessException iae1) {
                //should not occur, it's public
            } catch (IllegalArgumentException iae2) {
                //should not occur
            } catch (InvocationTargetException ite) {
                //exception from user code, ignored
            }
        } catch (NoSuchMethodException nsme) {
            actionsLogger.log(Level.WARNING, NO_EXT_ONSESSION, nsme);
            sendSessionInfo(initialListener, isPolling, controlLink);
        } catch (SecurityException se) {
            actionsLogger.log(Level.WARNING, NO_EXT_ONSESSION, se);
            sendSessionInfo(initialListener, isPolling, controlLink);
        }
    }
    
    /**
     * ExtendedConnectionListener implementations also receive the control link; other listeners
     * get only the polling flag.
     */
    public static void sendSessionInfo(ConnectionListener initialListener, boolean isPolling, String controlLink) {
    	if (initialListener instanceof ExtendedConnectionListener)
    		((ExtendedConnectionListener)initialListener).onSessionStarted(isPolling, controlLink);
    	else
    		initialListener.onSessionStarted(isPolling);
    }
}
