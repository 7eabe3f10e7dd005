/*
 * Keeps a FixturesListener registered with SoldanorService, following the same steps as
 * DataClient. connect starts and binds the service, the bind callback registers the listener
 * through addFixturesListener, and disconnect removes it and unbinds. One lock guards the fields
 * against the ServiceConnection callbacks, and the cancelled flag drops a bind that completes
 * after disconnect.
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
 * Binds to SoldanorService and keeps the listener registered for fixtures while bound. All
 * state changes happen under lock.
 */
public class FixturesClient {
    private final Object lock = new Object();

    private Context context;
    private FixturesListener listener;
    private ServiceConnection connection;
    private SoldanorServiceInterface service;
    /**
     * Bind progress: connecting lasts from connect to the bind callback and connected holds after
     * it. cancelled marks a pending bind abandoned by disconnect.
     */
    private boolean connecting;
    private boolean connected;
    private boolean cancelled;

    public FixturesClient(Context context, FixturesListener listener) {
        this.context = context;
        this.listener = listener;
        this.connection = null;
        this.service = null;
        this.connecting = false;
        this.connected = false;
        this.cancelled = false;
    }

    public void connect() {
        AppState.logDebug("RMC.FixturesClient", "connection request");
        synchronized (lock) {
            // A no-op when already connected, so the listener is registered once per binding.
            if (!connected) {
                // A stale connection, pending or left after the service disconnected, is unbound
                // first. disconnect takes the same reentrant lock.
                if (connection != null) {
                    disconnect();
                }
                connecting = true;
                cancelled = false;
                final Intent intent = new Intent(context, SoldanorService.class);
                context.startService(intent);
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        AppState.logDebug("RMC.FixturesClient", "soldanorService connected");
                        synchronized (lock) {
                            // Skips registration when disconnect ran while the bind was pending.
                            if (!cancelled) {
                                // The cast holds only if the binder the service returns itself
                                // implements SoldanorServiceInterface.
                                service = (SoldanorServiceInterface) iBinder;
                                try {
                                    service.addFixturesListener(listener);
                                } catch (RemoteException re) {
                                    Log.e("RMC.FixturesClient", "unable to register fixturelistener", re);
                                }
                                // The client counts as connected even if addFixturesListener
                                // threw, and connect will not retry until the state is cleared.
                                connecting = false;
                                connected = true;
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        AppState.logDebug("RMC.FixturesClient", "soldanorService disconnected");
                        synchronized (lock) {
                            // connection and service are kept, so the next connect unbinds them
                            // through disconnect before binding anew.
                            connecting = false;
                            connected = false;
                            cancelled = false;
                        }
                    }
                };
                context.bindService(intent, connection, Context.BIND_IMPORTANT);
            }
        }
    }

    public void disconnect() {
        AppState.logDebug("RMC.FixturesClient", "disconnection request");
        synchronized (lock) {
            if (service != null) {
                try {
                    // Removal errors are ignored and service is cleared anyway, because the
                    // binding is being dropped regardless.
                    service.removeFixturesListener(listener);
                } catch (RemoteException re) {
                    // ignore
                }
                service = null;
            }

            if (connection != null) {
                context.unbindService(connection);
                connection = null;
            }

            // If the bind is still pending, cancelled makes its eventual callback a no-op.
            if (connecting) {
                connecting = false;
                cancelled = true;
            } else {
                cancelled = false;
            }

            if (connected) {
                connected = false;
            }
        }
    }
}
