/*
 * Defines the callback that carries arrays of PlayerCard over a binder, with its receiving and
 * sending ends. Stub, subclassed by the receiver, answers transaction code 1 by rebuilding the
 * array and calling onPlayerCards. Proxy wraps a remote binder and turns onPlayerCards into a
 * synchronous code-1 transaction with the interface token and the array. asInterface returns the
 * in-process listener when the binder carries this descriptor locally, and otherwise builds a
 * Proxy, so callers use either one through the same interface.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PlayerCardsListener extends IInterface {

    public abstract void onPlayerCards(PlayerCard[] playerCards) throws RemoteException;

    public static abstract class Stub extends Binder implements PlayerCardsListener {

        public Stub() {
            // The descriptor attached here is the one asInterface queries and every transaction
            // below must carry as its token.
            this.attachInterface(this, "tv.tok.realmadridchina.soldanor.PlayerCardsListener");
        }

        public static PlayerCardsListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("tv.tok.realmadridchina.soldanor.PlayerCardsListener");
                // A null binder gives null. A local binder gives the object itself, so no
                // parceling happens; any other binder gives a new Proxy.
                return iInterface != null && iInterface instanceof PlayerCardsListener ? (PlayerCardsListener)iInterface : new PlayerCardsListener.Stub.Proxy(binder);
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
                    // onPlayerCards
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.PlayerCardsListener");
                    // Each element is rebuilt through PlayerCard.CREATOR. A null array written by
                    // the sender arrives as null.
                    this.onPlayerCards((PlayerCard[])data.createTypedArray(PlayerCard.CREATOR));
                    reply.writeNoException();
                    result = true;
                    break;

                case INTERFACE_TRANSACTION: {
                    // interface descriptor request
                    reply.writeString("tv.tok.realmadridchina.soldanor.PlayerCardsListener");
                    result = true;
                    break;
                }

                default: {
                    // Unhandled codes are passed to Binder.onTransact, which returns false for
                    // codes it does not know.
                    result = super.onTransact(code, data, reply, flags);
                }
            }

            return result;
        }

        private static class Proxy implements PlayerCardsListener {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onPlayerCards(PlayerCard[] PlayerCards) throws RemoteException {
                // Request
                Parcel data = Parcel.obtain();
                // Reply
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("tv.tok.realmadridchina.soldanor.PlayerCardsListener");
                    // writeTypedArray writes the length and then each element, or -1 for a null
                    // array.
                    data.writeTypedArray(PlayerCards, 0);
                    // Flags 0 means the call is not one-way, so it blocks until the receiver
                    // replies.
                    this.remote.transact(1, data, reply, 0);
                    // Any exception written by the receiver's side is thrown here.
                    reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool whether or not the call
                    // failed.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
