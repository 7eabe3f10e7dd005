/*
 * Keeps one PlayerCardsListener registered with SoldanorService between connect() and
 * disconnect(). connect() starts and binds the service, and the later onServiceConnected callback
 * casts the binder, adds the listener and marks the client connected. disconnect() removes the
 * listener, unbinds and clears the state, setting disconnectPending when a bind is still pending
 * so that its callback does nothing. connect() is skipped only when already connected. Called
 * again while a bind is pending, it unbinds that connection and binds anew.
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
 * Binds to SoldanorService and keeps playerCardsListener registered while connected. lock
 * guards every field against the callbacks, which may run on another thread than connect() and
 * disconnect().
 */
public class PlayerCardsClient {

    private final Object lock;

    private Context context;
    private PlayerCardsListener playerCardsListener;
    private ServiceConnection connection;
    private SoldanorServiceInterface service;
    private boolean connecting;
    private boolean connected;
    /**
     * Raised by disconnect() during a pending bind and consulted by onServiceConnected. connect()
     * lowers it again.
     */
    private boolean disconnectPending;


    public PlayerCardsClient(Context context, PlayerCardsListener playerCardListener) {
        this.lock = new Object();
        this.context = context;
        this.playerCardsListener = playerCardListener;
        this.connection = null;
        this.service = null;
        this.connecting = false;
        this.connected = false;
        this.disconnectPending = false;
    }


    public void connect() {
        AppState.logDebug("RMC.PlayerCardsClient", "connection request");
        synchronized (lock) {
            // Only connected blocks a new bind. For example, two connect() calls before the
            // callback unbind the first connection and bind a second.
            if (!connected) {
                if (connection != null) {
                    context.unbindService(connection);
                    connection = null;
                }
                connecting = true;
                disconnectPending = false;
                Intent intent = new Intent(context, SoldanorService.class);
                // Starting the service as well as binding means its lifetime does not rest on this
                // binding alone.
                context.startService(intent);

                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        AppState.logDebug("RMC.PlayerCardsClient", "soldanorService connected");
                        synchronized (lock) {
                            // A disconnect() issued before this callback leaves the listener
                            // unregistered and service null.
                            if (!disconnectPending) {
                                // The binder is used directly as the service object; a binder of
                                // another type makes this cast throw ClassCastException.
                                service = (SoldanorServiceInterface) binder;
                                try {
                                    service.addPlayerCardsListener(playerCardsListener);
                                } catch (RemoteException error) {
                                    Log.e("RMC.PlayerCardsClient", "unable to register PlayerCardslistener", error);
                                }
                                // Reaching connected does not depend on addPlayerCardsListener
                                // succeeding; a failure is only logged.
                                connecting = false;
                                connected = true;
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        AppState.logDebug("RMC.PlayerCardsClient", "soldanorService disconnected");
                        synchronized (lock) {
                            // Resetting the flags lets connect() bind again. The old connection is
                            // unbound there or in disconnect().
                            connecting = false;
                            connected = false;
                            disconnectPending = false;
                        }
                    }
                };

                // The bind is asynchronous, and the callback above runs later on the main thread.
                context.bindService(intent, connection, Context.BIND_IMPORTANT);
            }
        }
    }

    public void disconnect() {
        AppState.logDebug("RMC.PlayerCardsClient", "disconnection request");
        synchronized (lock) {
            // Removal goes through the held reference before it is dropped. A failure here is
            // ignored.
            if (service != null) {
                try {
                    service.removePlayerCardsListener(playerCardsListener);
                } catch (RemoteException error) {
                }
                service = null;
            }
            if (connection != null) {
                context.unbindService(connection);
                connection = null;
            }
            // An in-flight bind leaves disconnectPending set, so its late callback does nothing;
            // otherwise the flag is cleared.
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
