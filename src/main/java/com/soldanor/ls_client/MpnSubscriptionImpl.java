/*
 * Client-side handle for one MPN subscription, identified by an immutable key, that forwards
 * status checks, modifications and deactivation to the server through the owning client's
 * connection manager. setClient must be called before any of those three, since each one
 * dereferences the client. A server error code 45 or 46 from any of them removes the subscription
 * from the client's cache and sets the deactivated flag, after which all three throw
 * SubscrException; a PhaseException becomes a SubscrException reporting a closed connection.
 */
package com.soldanor.ls_client;

import com.soldanor.ls_client.mpn.MpnInfo;
import com.soldanor.ls_client.mpn.MpnKey;
import com.soldanor.ls_client.mpn.MpnStatusInfo;
import com.soldanor.ls_client.mpn.MpnSubscription;

/**
 * <b>Package private</b> default implementation of the MpnSubscription interface.
 */
class MpnSubscriptionImpl implements MpnSubscription {

    private LSClient client;
    private final MpnKey mpnKey;
    private MpnInfo mpnInfo;
    private boolean deactivated;

    MpnSubscriptionImpl(MpnKey mpnKey, MpnInfo mpnInfo) {
        this.mpnKey = mpnKey;
        this.mpnInfo = mpnInfo;
        this.deactivated = false;
    }

    @Override
    public LSClient getClient() {
        return client;
    }

    void setClient(LSClient client) {
        this.client = client;
    }

    @Override
    public MpnKey getMpnKey() {
        return mpnKey;
    }

    @Override
    public MpnInfo getMpnInfo() {
        // Returns a clone, and setMpnInfo stores one, so no outside reference can alter the held
        // descriptor.
        return (MpnInfo) mpnInfo.clone();
    }

    void setMpnInfo(MpnInfo mpnInfo) {
        this.mpnInfo = (MpnInfo) mpnInfo.clone();
    }

    @Override
    public boolean isDeactivated() {
        return deactivated;
    }

    void setDeactivated(boolean deactivated) {
        this.deactivated = deactivated;
    }

    @Override
    public MpnStatusInfo checkStatus() throws SubscrException, PushServerException, PushUserException, PushConnException {
        if (deactivated) {
            throw new SubscrException("MPN subscription has been deactivated");
        }

        ServerManager manager = client.getConnManager();

        try {
            return manager.inquireMpnStatus(mpnKey, true);

        } catch (PushUserException e) {
            // the subscription is no longer known to the server
            if (e.getErrorCode() == 45 || e.getErrorCode() == 46) {
                // The cache entry is removed and the flag set before the exception is rethrown, so
                // the caller already sees isDeactivated true.
                client.removeCachedMpnSubscription(mpnKey);
                synchronized (this) {
                    setDeactivated(true);
                }
            }
            throw e;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    @Override
    public void modify(MpnInfo mpnInfo) throws SubscrException, PushServerException, PushUserException, PushConnException {
        if (deactivated) {
            throw new SubscrException("MPN subscription has been deactivated");
        }

        // Cloning first keeps the adapter-set defaulting below from altering the caller's object.
        mpnInfo = (MpnInfo) mpnInfo.clone();
        if (mpnInfo.getTableInfo() == null) {
            throw new SubscrException("The tableInfo parameter must be set to activate push notifications");
        }
        if (mpnInfo.getTableInfo().isUnfilteredDispatching()) {
            throw new SubscrException("Unfiltered dispatch is not supported for push notifications");
        }
        // A non-zero distinct snapshot length is rejected even when isSnapshot is false.
        if (mpnInfo.getTableInfo().isSnapshot() || mpnInfo.getTableInfo().getDistinctSnapshotLength() != 0) {
            throw new SubscrException("Snapshot is not supported for push notifications");
        }
        if (mpnInfo.getTableInfo().getSelector() != null) {
            throw new SubscrException("Selector is not supported for push notifications");
        }
        if (mpnInfo.getTableInfo().getMode() == null ||
           (!mpnInfo.getTableInfo().getMode().equals("MERGE") && !mpnInfo.getTableInfo().getMode().equals("DISTINCT"))) {
            throw new SubscrException("Only Merge and Distinct modes are supported for push notifications");
        }

        ServerManager manager = client.getConnManager();
        ConnectionInfo connectionInfo = manager.getConnInfo();

        SimpleTableInfo tableInfo = mpnInfo.getTableInfo();
        // A missing adapter set is filled from the connection, then with DEFAULT; e.g. a
        // connection with no adapter gives DEFAULT, which passes the check below only if the
        // original subscription also used DEFAULT.
        if (tableInfo.getAdapterSet() == null) {
            tableInfo.setAdapterSet(connectionInfo.adapter);
            if (tableInfo.getAdapterSet() == null) {
                tableInfo.setAdapterSet("DEFAULT");
            }
            mpnInfo.setTableInfo(tableInfo);
        }

        // The new adapter set must equal the original one and also the connection's, where DEFAULT
        // matches a connection with no adapter; e.g. original "A", new "A", connection "B" fails.
        boolean ok =  mpnInfo.getTableInfo().getAdapterSet().equals(this.mpnInfo.getTableInfo().getAdapterSet()) &&
                     (mpnInfo.getTableInfo().getAdapterSet().equals("DEFAULT") && connectionInfo.adapter == null ||
                      mpnInfo.getTableInfo().getAdapterSet().equals(connectionInfo.adapter));
        if (!ok) {
            throw new SubscrException("Invalid adapter set specified: '" + mpnInfo.getTableInfo().getAdapterSet() +
                                      "', must be the same of the original MPN subscription AND the same of the current connection");
        }

        try {
            // The stored descriptor is replaced only after the server accepts the change, so a
            // failed call leaves getMpnInfo returning the old values.
            manager.modifyMpn(mpnKey, mpnInfo, true);
            synchronized (this) {
                setMpnInfo(mpnInfo);
            }

        } catch (PushUserException e) {
            // the subscription is no longer known to the server
            if (e.getErrorCode() == 45 || e.getErrorCode() == 46) {
                client.removeCachedMpnSubscription(mpnKey);
                synchronized (this) {
                    setDeactivated(true);
                }
            }
            throw e;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

    @Override
    public void deactivate() throws SubscrException, PushServerException, PushUserException, PushConnException {
        if (deactivated) {
            throw new SubscrException("MPN subscription has already been deactivated");
        }

        ServerManager manager = client.getConnManager();

        try {
            manager.deactivateMpn(mpnKey, true);
            // Cache removal and the flag follow only a successful server call; a PushUserException
            // with any other code leaves the subscription active.
            client.removeCachedMpnSubscription(mpnKey);
            synchronized (this) {
                setDeactivated(true);
            }

        } catch (PushUserException e) {
            // the subscription is no longer known to the server
            if (e.getErrorCode() == 45 || e.getErrorCode() == 46) {
                client.removeCachedMpnSubscription(mpnKey);
                synchronized (this) {
                    setDeactivated(true);
                }
            }
            throw e;
        } catch (PhaseException e) {
            throw new SubscrException("Connection closed");
        }
    }

}
