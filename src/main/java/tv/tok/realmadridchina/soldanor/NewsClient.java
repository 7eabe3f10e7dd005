/*
 * Keeps one NewsListener registered with SoldanorService for as long as the caller wants it.
 * connect() starts and binds the service, and the binding arrives later in onServiceConnected,
 * which casts the binder, adds the listener and marks the client connected. disconnect() removes
 * the listener, unbinds and resets the state. If the binding is still on its way, disconnect()
 * sets disconnectPending so the late callback does nothing. Repeated connect() calls have no
 * effect while a bind is pending or live.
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
 * Binds to SoldanorService and keeps newsListener registered while connected. The lock guards
 * all fields, since the public calls and the connection callbacks may run on different threads.
 */
public class NewsClient {

    private final Object lock;

    private Context context;
    private NewsListener newsListener;
    private ServiceConnection connection;
    private SoldanorServiceInterface service;
    private boolean connecting;
    private boolean connected;
    /**
     * Set by disconnect() only while a bind is pending. onServiceConnected reads it, and connect()
     * resets it.
     */
    private boolean disconnectPending;


    public NewsClient(Context context, NewsListener newsListener) {
        this.lock = new Object();
        this.context = context;
        this.newsListener = newsListener;
        this.connection = null;
        this.service = null;
        this.connecting = false;
        this.connected = false;
        this.disconnectPending = false;
    }


    public void connect() {
        AppState.logDebug("RMC.NewsClient", "connection request");
        synchronized (lock) {
            // Nothing happens while connected or still connecting, so repeated calls produce a
            // single binding.
            if (!connected && !connecting) {
                // A connection kept after onServiceDisconnected is unbound before a new one
                // replaces it.
                if (connection != null) {
                    context.unbindService(connection);
                    connection = null;
                }
                connecting = true;
                disconnectPending = false;
                Intent intent = new Intent(context, SoldanorService.class);
                // startService keeps the service running independently of this binding.
                context.startService(intent);

                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        AppState.logDebug("RMC.NewsClient", "soldanorService connected");
                        synchronized (lock) {
                            // This is skipped when disconnect() came first. The service field then
                            // stays null and no listener is added.
                            if (!disconnectPending) {
                                // If the binder is not itself a SoldanorServiceInterface, this
                                // cast throws ClassCastException.
                                service = (SoldanorServiceInterface) binder;
                                try {
                                    service.addNewsListener(newsListener);
                                } catch (RemoteException error) {
                                    Log.e("RMC.NewsClient", "unable to register newslistener", error);
                                }
                                // The client counts as connected even when addNewsListener threw;
                                // the error is only logged.
                                connecting = false;
                                connected = true;
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        AppState.logDebug("RMC.NewsClient", "soldanorService disconnected");
                        synchronized (lock) {
                            // Only the flags are reset here. The connection object stays set, and
                            // the next connect() or disconnect() unbinds it.
                            connecting = false;
                            connected = false;
                            disconnectPending = false;
                        }
                    }
                };

                // Binding completes asynchronously, so connect() returns with connecting still
                // true.
                context.bindService(intent, connection, Context.BIND_IMPORTANT);
            }
        }
    }

    public void disconnect() {
        AppState.logDebug("RMC.NewsClient", "disconnection request");
        synchronized (lock) {
            // A null service means no listener was registered, so nothing is removed. A
            // RemoteException during removal is ignored.
            if (service != null) {
                try {
                    service.removeNewsListener(newsListener);
                } catch (RemoteException error) {
                }
                service = null;
            }
            if (connection != null) {
                context.unbindService(connection);
                connection = null;
            }
            // While the bind is pending, disconnectPending turns the coming onServiceConnected
            // into a no-op.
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
