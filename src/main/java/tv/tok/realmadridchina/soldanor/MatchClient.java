/*
 * Manages one binding to SoldanorService for a single match key and listener. connect() starts and
 * binds the service, and onServiceConnected then casts the binder and registers the listener under
 * matchKey. disconnect() removes the listener, unbinds and resets the flags. connecting covers the
 * time between connect() and the callback, connected follows registration, and disconnectPending
 * records a disconnect() that came while still connecting, so a late callback does nothing.
 * connect() has no effect while connecting or connected, and disconnect() on an idle client only
 * clears flags.
 */
package tv.tok.realmadridchina.soldanor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import tv.tok.realmadridchina.AppState;

/**
 * Binds to SoldanorService and keeps one MatchListener registered for matchKey while
 * connected. All state is guarded by lock because the public calls and the connection callbacks
 * may run on different threads.
 */
public class MatchClient {

    private final Object lock;

    private Context context;
    private String matchKey;
    private MatchListener matchListener;
    private ServiceConnection connection;
    private SoldanorServiceInterface service;
    /**
     * True from connect() until onServiceConnected registers the listener, or until disconnect()
     * or onServiceDisconnected clears it.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Set only by disconnect() while connecting is true. It makes a late onServiceConnected skip
     * registration, and the next connect() resets it.
     */
    private boolean disconnectPending;


    public MatchClient(Context context, String matchKey, MatchListener matchListener) {
        this.lock = new Object();
        this.context = context;
        this.matchKey = matchKey;
        this.matchListener = matchListener;
        this.connection = null;
        this.service = null;
        this.connecting = false;
        this.connected = false;
        this.disconnectPending = false;
    }


    public void connect() {
        AppState.logDebug("RMC.MatchClient", "connection request");
        synchronized (lock) {
            // A second connect() while a bind is in flight or already live returns without binding
            // again.
            if (!connected && !connecting) {
                // onServiceDisconnected clears the flags but keeps the ServiceConnection object,
                // so it is unbound here first and the client holds at most one binding.
                if (connection != null) {
                    context.unbindService(connection);
                    connection = null;
                }
                connecting = true;
                disconnectPending = false;
                Intent intent = new Intent(context, SoldanorService.class);
                // The service is started as well as bound, so its lifetime is not tied to this
                // client's binding alone.
                context.startService(intent);

                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        AppState.logDebug("RMC.MatchClient", "soldanorService connected");
                        synchronized (lock) {
                            // If disconnect() ran during connecting, disconnectPending is set, and
                            // a callback arriving afterwards adds no listener and leaves service
                            // null.
                            if (!disconnectPending) {
                                // The cast holds only for an in-process binder (see
                                // SoldanorServiceInterface.Stub).
                                service = (SoldanorServiceInterface) binder;
                                try {
                                    service.addMatchListener(matchKey, matchListener);
                                } catch (RemoteException error) {
                                    Log.e("RMC.MatchClient", "unable to register matchlistener", error);
                                }
                                // The flags move to connected even when registration threw, so
                                // connected means the binder arrived, not that the listener was
                                // added.
                                connecting = false;
                                connected = true;
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        AppState.logDebug("RMC.MatchClient", "soldanorService disconnected");
                        // Clearing connected and connecting lets a later connect() pass its guard.
                        // That call then unbinds this stale connection before binding again.
                        synchronized (lock) {
                            connecting = false;
                            connected = false;
                            disconnectPending = false;
                        }
                    }
                };

                // bindService returns at once and onServiceConnected comes later on the main
                // thread. Until then the client stays connecting.
                context.bindService(intent, connection, Context.BIND_IMPORTANT);
            }
        }
    }

    public void disconnect() {
        AppState.logDebug("RMC.MatchClient", "disconnection request");
        synchronized (lock) {
            // The listener is removed while the service reference is still held. A RemoteException
            // is ignored, and the reference is dropped either way.
            if (service != null) {
                try {
                    service.removeMatchListener(matchKey, matchListener);
                } catch (RemoteException error) {
                }
                service = null;
            }
            if (connection != null) {
                context.unbindService(connection);
                connection = null;
            }
            // Only an in-flight bind sets disconnectPending; from any other state it is cleared.
            // For example, disconnect() after a completed connect leaves all three flags false.
            if (connecting) {
                connecting = false;
                disconnectPending = true;
            } else {
                disconnectPending = false;
            }
            if (connected) {
                connected = false;
            }
        }
    }
}
