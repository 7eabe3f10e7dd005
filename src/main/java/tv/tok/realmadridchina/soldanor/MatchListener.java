package tv.tok.realmadridchina.soldanor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that delivers a match and its details (players, comments, events) to a
 * listener. Transaction codes 1 to 5 follow the order of the methods.
 */
public interface MatchListener extends IInterface {

    void onMatch(Match match) throws RemoteException;

    void onHomePlayers(MatchPlayer[] players) throws RemoteException;

    void onAwayPlayers(MatchPlayer[] players) throws RemoteException;

    void onComments(MatchComment[] comments) throws RemoteException;

    void onEvents(MatchEvent[] events) throws RemoteException;

    /**
     * A listener that does nothing with what it is not interested in.
     */
    public static class MatchListenerAdapter extends Stub {
        @Override
        public void onMatch(Match match) throws RemoteException {
        }

        @Override
        public void onHomePlayers(MatchPlayer[] players) throws RemoteException {
        }

        @Override
        public void onAwayPlayers(MatchPlayer[] players) throws RemoteException {
        }

        @Override
        public void onComments(MatchComment[] comments) throws RemoteException {
        }

        @Override
        public void onEvents(MatchEvent[] events) throws RemoteException {
        }
    }

    public static abstract class Stub extends Binder implements MatchListener {
        private static final String DESCRIPTOR = "tv.tok.realmadridchina.soldanor.MatchListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static MatchListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof MatchListener ? (MatchListener) iInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    this.onMatch(data.readInt() != 0 ? Match.CREATOR.createFromParcel(data) : null);
                    break;
                case 2:
                    this.onHomePlayers(data.createTypedArray(MatchPlayer.CREATOR));
                    break;
                case 3:
                    this.onAwayPlayers(data.createTypedArray(MatchPlayer.CREATOR));
                    break;
                case 4:
                    this.onComments(data.createTypedArray(MatchComment.CREATOR));
                    break;
                default:
                    this.onEvents(data.createTypedArray(MatchEvent.CREATOR));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements MatchListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, Match match, android.os.Parcelable[] values) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == 1) {
                        data.writeInt(match != null ? 1 : 0);
                        if (match != null) {
                            match.writeToParcel(data, 0);
                        }
                    } else {
                        data.writeTypedArray(values, 0);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMatch(Match match) throws RemoteException {
                call(1, match, null);
            }

            @Override
            public void onHomePlayers(MatchPlayer[] players) throws RemoteException {
                call(2, null, players);
            }

            @Override
            public void onAwayPlayers(MatchPlayer[] players) throws RemoteException {
                call(3, null, players);
            }

            @Override
            public void onComments(MatchComment[] comments) throws RemoteException {
                call(4, null, comments);
            }

            @Override
            public void onEvents(MatchEvent[] events) throws RemoteException {
                call(5, null, events);
            }
        }
    }
}
