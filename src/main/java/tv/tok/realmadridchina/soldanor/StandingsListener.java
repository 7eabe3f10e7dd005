/*
 * Defines the callback that delivers arrays of StandingsEntry over a binder, with both ends of the
 * transport. The receiver subclasses Stub, whose onTransact handles transaction code 1 by
 * rebuilding the array and calling onStandings. Proxy is used for a binder living elsewhere:
 * onStandings parcels the interface token and the array and waits for the reply. asInterface picks
 * the local object or a new Proxy, so the sender calls onStandings the same way in either case.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StandingsListener extends IInterface {

    public abstract void onStandings(StandingsEntry[] standings) throws RemoteException;

    public static abstract class Stub extends Binder implements StandingsListener {

        public Stub() {
            // Attaching the descriptor lets asInterface's queryLocalInterface return this object
            // when sender and receiver share a process.
            this.attachInterface(this, "tv.tok.realmadridchina.soldanor.StandingsListener");
        }

        public static StandingsListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("tv.tok.realmadridchina.soldanor.StandingsListener");
                // A null binder returns null. A binder holding a local StandingsListener returns
                // it directly, and any other binder is wrapped in a Proxy.
                return iInterface != null && iInterface instanceof StandingsListener ? (StandingsListener)iInterface : new StandingsListener.Stub.Proxy(binder);
            }
        }

        @Override
        public IBinder asBinder() {
            return (IBinder)this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;

            switch (code) {
                case 1:
                    // onStandings
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.StandingsListener");
                    // StandingsEntry.CREATOR rebuilds each element. A length of -1 from a null
                    // array yields null.
                    this.onStandings((StandingsEntry[])data.createTypedArray(StandingsEntry.CREATOR));
                    reply.writeNoException();
                    result = true;
                    break;

                case INTERFACE_TRANSACTION: {
                    // interface descriptor request
                    reply.writeString("tv.tok.realmadridchina.soldanor.StandingsListener");
                    result = true;
                    break;
                }

                default: {
                    // Any code other than 1 or the descriptor query is handed to
                    // Binder.onTransact.
                    result = super.onTransact(code, data, reply, flags);
                }
            }

            return result;
        }

        private static class Proxy implements StandingsListener {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onStandings(StandingsEntry[] standings) throws RemoteException {
                // Request
                Parcel data = Parcel.obtain();
                // Reply
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("tv.tok.realmadridchina.soldanor.StandingsListener");
                    // The array is written with its length first, or -1 if it is null, matching
                    // createTypedArray on the receiving side.
                    data.writeTypedArray(standings, 0);
                    // Without FLAG_ONEWAY this blocks until the receiver's onTransact finishes.
                    this.remote.transact(1, data, reply, 0);
                    // Throws here any exception that the receiving side recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so a thrown exception does not leak
                    // them.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
