/*
 * Registers the app with Google Cloud Messaging in the background and keeps the resulting
 * registration ID, the ID it replaced and a pending-change flag as shared state guarded by the
 * instance monitor. register checks on the calling thread that Google Play Services is present and
 * available, then queues the lookup-or-register step on the executor, which stores the ID and the
 * app version code in the package's shared preferences. When a fresh registration yields an ID
 * different from the stored one, the change is marked pending and a change task is queued for
 * every connected client; clients added later also get one. Registration listeners hear each
 * outcome while the monitor is held.
 */
package com.soldanor.ls_client;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soldanor.ls_client.mpn.MpnRegistrationException;
import com.soldanor.ls_client.mpn.MpnRegistrationIdChangeInfo;
import com.soldanor.ls_client.mpn.MpnRegistrationIdStatus;
import com.soldanor.ls_client.mpn.MpnRegistrationListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MPN registration helper which registers the device on Google Cloud Messaging
 * and propagates registration ID changes to the connected clients.
 */
class MpnGCMRegistrar implements MpnRegistrar {

    static private Logger mpnLogger = Logger.getLogger("com.soldanor.ls_client.mpn");
    
    /**
     * Keys for the stored ID and the app version code it was obtained for, kept in the shared
     * preferences named after the package.
     */
    static private final String PREFS_REG_ID = "LS_registration_id";
    static private final String PREFS_APP_VERSION = "LS_app_version";
    
    static private MpnGCMRegistrar __registrar;
    
    /**
     * Lazily created single instance; the synchronized static method keeps two threads from each
     * creating one.
     */
    public synchronized static MpnGCMRegistrar getInstance() {
        if (__registrar == null) {
            __registrar = new MpnGCMRegistrar();
        }
        return __registrar;
    }
    
    /**
     * Executor on which registration and every registration ID change run, so none of that work
     * happens on the caller's thread.
     */
    private final ExecutorService _executor;
    private final Set<MpnRegistrationListener> _listeners;
    /**
     * Clients through which a pending registration ID change can be carried out; being a set,
     * adding the same client twice keeps one entry.
     */
    private final Set<MpnClient> _connectedClients;
    
    private String _packageName;
    private String _registrationId;
    /**
     * Set only when a new registration returned an ID different from the stored one; cleared when
     * a client's change attempt succeeds or fails with PushUserException, and by any registration
     * that does not report Changed.
     */
    private String _previousRegistrationId;
    private boolean _pendingRegistrationIdChange;
    
    private MpnGCMRegistrar() {
        _executor = ServerManager.createSingleThreadExecutor("Device Registration Thread");
        _listeners = new HashSet<MpnRegistrationListener>();
        _connectedClients = new HashSet<MpnClient>();
    }
    
    // getPreviousRegistrationId, getRegistrationId and isPendingRegistrationIdChange
    // may return different values depending on when and from which thread the method is invoked
    
    @Override
    synchronized public String getPreviousRegistrationId() {
        return _previousRegistrationId;
    }
    
    @Override
    synchronized public String getRegistrationId() {
        return _registrationId;
    }
    
    @Override
    synchronized public String getPackageName() {
        return _packageName;
    }
    
    @Override
    synchronized public boolean isPendingRegistrationIdChange() {
        return _pendingRegistrationIdChange;
    }
    
    @Override
    synchronized public void addListener(MpnRegistrationListener listener) {
        _listeners.add(listener);
    }
    
    @Override
    synchronized public void removeListener(MpnRegistrationListener listener) {
        _listeners.remove(listener);
    }
    
    @Override
    synchronized public void addConnectedClient(MpnClient client) {
        _connectedClients.add(client);
        // Queues a change task for the new client that does nothing unless a change is still
        // pending when it runs, so a change found while no client was connected is carried out
        // once the first client connects.
        changeRegistrationIdIfNeeded(client);
    }
    
    @Override
    synchronized public void removeConnectedClient(MpnClient client) {
        _connectedClients.remove(client);
    }
    
    void register(final Context appContext, final String senderId) throws MpnRegistrationException {
        try {
            // Probing the class by name first turns a missing Play Services library into an
            // MpnRegistrationException rather than a linkage error at the call below.
            Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
        } catch (Exception e) {
            mpnLogger.finer("Exception while looking for Google Play Services: " + e.getMessage());
            throw new MpnRegistrationException("Couldn't check for availability of Google Play Services ");
        }
        
        // Checked on the caller's thread, so unavailability surfaces as a thrown exception
        // carrying the result code before anything is queued.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
        if (result != ConnectionResult.SUCCESS) {
            mpnLogger.finer("Google Play Services not avialable, result code: " + result);
            throw new MpnRegistrationException("Google Play Services Not Available", result);
        }
        
        // From here the work is asynchronous: the method returns at once and the outcome reaches
        // callers only through registrationSucceeded or registrationFailed on the listeners.
        _executor.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // check if the previously obtained identifier can be used
                    boolean registrationNeeded = false;
                    
                    String packageName = appContext.getPackageName();
                    int versionCode = appContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                    
                    SharedPreferences prefs = appContext.getSharedPreferences(packageName, Context.MODE_PRIVATE);
                    // A missing entry reads as a zero-length string, which the check below treats
                    // as no previous registration.
                    String registrationId = prefs.getString(PREFS_REG_ID, "");
                    
                    if (registrationId.length() > 0) {
                        // A new registration is made when the current version code differs
                        // from the stored one. The MIN_VALUE default makes a missing stored
                        // version always count as different. An equal version reuses the
                        // stored ID.
                        if (versionCode != prefs.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE)) {
                            registrationNeeded = true;
                            mpnLogger.finer("App version differs, new registration is needed");
                        }
                    } else {
                        registrationNeeded = true;
                        mpnLogger.finer("No previous registration found");
                    }
                    
                    if (registrationNeeded) {
                        // perform the registration on GCM
                        mpnLogger.finer("Registering on Google Cloud Messaging...");
                        
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
                        // Blocking call, hence the executor; any failure here jumps to the catch
                        // below with the preferences and the fields left as they were.
                        String newRegistrationId = gcm.register(senderId);
                        
                        mpnLogger.finer("Registration ID obtained, storing...");
                        
                        // store the registration id and the current version
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString(PREFS_REG_ID, newRegistrationId);
                        edit.putInt(PREFS_APP_VERSION, versionCode);
                        // commit writes synchronously, so the new ID is persisted before any field
                        // is updated or any listener is told.
                        edit.commit();
                        
                        mpnLogger.finer("Registration ID stored");
                        
                        synchronized (MpnGCMRegistrar.this) {
                            _packageName = packageName;
                            _registrationId = newRegistrationId;
                            
                            // check if the registration id changed against the stored one
                            MpnRegistrationIdStatus status = MpnRegistrationIdStatus.FirstUse;
                            // Status trace: stored ID empty gives FirstUse; stored "abc" and new
                            // "abc", as after a version change, gives NotChanged; stored "abc" and
                            // new "xyz" gives Changed, with "abc" kept as the previous ID.
                            if (registrationId.length() > 0) {
                                status = newRegistrationId.equals(registrationId) ?
                                         MpnRegistrationIdStatus.NotChanged :
                                         MpnRegistrationIdStatus.Changed;
                            }
                            
                            if (status == MpnRegistrationIdStatus.Changed) {
                                _previousRegistrationId = registrationId;
                                _pendingRegistrationIdChange = true;
                                // Only queues tasks while the monitor is held; each task re-checks
                                // the flag, so once one client's attempt succeeds or fails with
                                // PushUserException the others return without calling the server.
                                for (MpnClient client : _connectedClients) {
                                    changeRegistrationIdIfNeeded(client);
                                }
                            } else {
                                _previousRegistrationId = null;
                                _pendingRegistrationIdChange = false;
                            }
                            
                            // Listeners run while the monitor is held, so a listener that blocks
                            // also blocks the getters and addConnectedClient.
                            for (MpnRegistrationListener listener : _listeners) {
                                listener.registrationSucceeded(newRegistrationId, status);
                            }
                        }
                        
                    } else {
                        // Reused stored ID: any earlier pending change is dropped and listeners
                        // get NotChanged.
                        synchronized (MpnGCMRegistrar.this) {
                            _packageName = packageName;
                            _registrationId = registrationId;
                            _previousRegistrationId = null;
                            _pendingRegistrationIdChange = false;
                            for (MpnRegistrationListener listener : _listeners) {
                                listener.registrationSucceeded(registrationId, MpnRegistrationIdStatus.NotChanged);
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    mpnLogger.log(Level.FINER, "Registration failed", e);
                    // The fields keep their previous values on failure, so the getters still
                    // return the last successful registration, if any.
                    synchronized (MpnGCMRegistrar.this) {
                        for (MpnRegistrationListener listener : _listeners) {
                            listener.registrationFailed(e);
                        }
                    }
                }
            }
            
        });
    }
    
    /**
     * Queues an attempt to carry out the pending registration ID change through the given client;
     * the attempt is skipped if no change is pending when it runs.
     */
    void changeRegistrationIdIfNeeded(final MpnClient client) {
        _executor.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    synchronized (MpnGCMRegistrar.this) {
                        if (!_pendingRegistrationIdChange) {
                            return;
                        }
                    }
                    
                    // Called outside the monitor, so the server round trip does not hold up the
                    // getters or listener registration.
                    MpnRegistrationIdChangeInfo changeInfo = client.changeMpnRegistrationId();
                    
                    synchronized (MpnGCMRegistrar.this) {
                        _previousRegistrationId = null;
                        _pendingRegistrationIdChange = false;
                        for (MpnRegistrationListener listener : _listeners) {
                            listener.registrationIdChangeSucceeded(changeInfo);
                        }
                    }
                    
                } catch (PushUserException e) {
                    mpnLogger.log(Level.FINER, "Registration ID change failed", e);
                    synchronized (MpnGCMRegistrar.this) {
                        // A PushUserException ends the change for good: the flag is cleared, so
                        // clients connecting later will not retry it.
                        _previousRegistrationId = null;
                        _pendingRegistrationIdChange = false;
                        for (MpnRegistrationListener listener : _listeners) {
                            listener.registrationIdChangeFailed(e);
                        }
                    }
                } catch (Exception e) {
                    // Any other failure leaves the change pending, so a task already queued for
                    // another client, or one for the next client added, tries again.
                    mpnLogger.log(Level.FINER, "Registration ID change failed", e);
                    synchronized (MpnGCMRegistrar.this) {
                        for (MpnRegistrationListener listener : _listeners) {
                            listener.registrationIdChangeFailed(e);
                        }
                    }
                }
            }
            
        });
    }
    
}
