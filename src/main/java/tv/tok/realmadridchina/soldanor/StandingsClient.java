/*
 * Holds one StandingsListener registration on SoldanorService for a given match key. connect()
 * starts and binds the service, and onServiceConnected later casts the binder and registers the
 * listener under matchKey unless a disconnect() came first. disconnect() removes the listener with
 * the same key, unbinds and resets the flags, marking disconnectPending if the bind is still in
 * flight. The connect() guard tests only connected, so a call during a pending bind replaces that
 * binding with a new one.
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
 * Binds to SoldanorService and keeps standingsListener registered for matchKey while
 * connected. The shared lock orders the public calls against the connection callbacks, which may
 * come on another thread.
 */
public class StandingsClient {

    private final Object lock;

    private Context context;
    /**
     * Sent with both addStandingsListener and removeStandingsListener, so the same value is used
     * in both calls.
     */
    private String matchKey;
    private StandingsListener standingsListener;
    private ServiceConnection connection;
    private SoldanorServiceInterface service;
    private boolean connecting;
    private boolean connected;
    /**
     * Set only when disconnect() interrupts a pending bind, and reset by connect().
     */
    private boolean disconnectPending;


    public StandingsClient(Context context, String matchKey, StandingsListener standingsListener) {
        this.lock = new Object();
        this.context = context;
        this.matchKey = matchKey;
        this.standingsListener = standingsListener;
        this.connection = null;
        this.service = null;
        this.connecting = false;
        this.connected = false;
        this.disconnectPending = false;
    }


    public void connect() {
        AppState.logDebug("RMC.StandingsClient", "connection request");
        synchronized (lock) {
            // Only connected stops this branch. A repeat call during a pending bind unbinds it and
            // starts another.
            if (!connected) {
                // Any earlier connection is dropped first, so the client holds one binding at a
                // time.
                if (connection != null) {
                    context.unbindService(connection);
                    connection = null;
                }
                connecting = true;
                disconnectPending = false;
                Intent intent = new Intent(context, SoldanorService.class);
                context.startService(intent);

                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        AppState.logDebug("RMC.StandingsClient", "soldanorService connected");
                        synchronized (lock) {
                            // When disconnect() ran during the pending bind, the callback leaves
                            // service null and registers nothing.
                            if (!disconnectPending) {
                                // This cast throws ClassCastException unless the binder object
                                // itself implements SoldanorServiceInterface.
                                service = (SoldanorServiceInterface) binder;
                                try {
                                    service.addStandingsListener(matchKey, standingsListener);
                                } catch (RemoteException error) {
                                    Log.e("RMC.StandingsClient", "unable to register standingslistener", error);
                                }
                                // connected is set even if addStandingsListener threw, since the
                                // catch only logs.
                                connecting = false;
                                connected = true;
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        AppState.logDebug("RMC.StandingsClient", "soldanorService disconnected");
                        synchronized (lock) {
                            // The flags are cleared so a later connect() rebinds. The connection
                            // is left for disconnect() or a later connect() to unbind.
                            connecting = false;
                            connected = false;
                            disconnectPending = false;
                        }
                    }
                };

                // The call returns before the service is bound, and connecting marks that window.
                context.bindService(intent, connection, Context.BIND_IMPORTANT);
            }
        }
    }

    public void disconnect() {
        AppState.logDebug("RMC.StandingsClient", "disconnection request");
        synchronized (lock) {
            // removeStandingsListener receives the same matchKey used at registration. Its
            // RemoteException is swallowed, and service is cleared regardless.
            if (service != null) {
                try {
                    service.removeStandingsListener(matchKey, standingsListener);
                } catch (RemoteException error) {
                }
                service = null;
            }
            if (connection != null) {
                context.unbindService(connection);
                connection = null;
            }
            // For example, disconnect() right after connect(), before the callback, ends with
            // connecting false and disconnectPending true, so the late callback registers nothing.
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
