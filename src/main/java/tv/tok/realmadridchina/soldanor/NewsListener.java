/*
 * Defines the callback through which arrays of News are delivered across a binder, together with
 * both ends of that transport. Stub is the receiving end: subclasses implement onNews, and
 * onTransact rebuilds the array from transaction code 1 and calls it. Proxy is the sending end: it
 * writes the interface token and the array into a parcel and makes a blocking transaction with
 * code 1. asInterface chooses between them, giving the listener object itself in its own process
 * and a Proxy otherwise.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NewsListener extends IInterface {

    public abstract void onNews(News[] news) throws RemoteException;

    public static abstract class Stub extends Binder implements NewsListener {

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // find this object in-process.
            this.attachInterface(this, "tv.tok.realmadridchina.soldanor.NewsListener");
        }

        public static NewsListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("tv.tok.realmadridchina.soldanor.NewsListener");
                // For example, a binder read in the same process yields the listener itself, so
                // onNews runs as a direct call with no parcel. A remote binder is wrapped in a
                // Proxy.
                return iInterface != null && iInterface instanceof NewsListener ? (NewsListener)iInterface : new NewsListener.Stub.Proxy(binder);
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
                    // onNews
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.NewsListener");
                    // createTypedArray reads the length and then each element through
                    // News.CREATOR. A null array sent by Proxy comes back as null.
                    this.onNews((News[])data.createTypedArray(News.CREATOR));
                    reply.writeNoException();
                    result = true;
                    break;

                case INTERFACE_TRANSACTION: {
                    // interface descriptor request
                    reply.writeString("tv.tok.realmadridchina.soldanor.NewsListener");
                    result = true;
                    break;
                }

                default: {
                    // Codes other than 1 and the descriptor query fall through to
                    // Binder.onTransact.
                    result = super.onTransact(code, data, reply, flags);
                }
            }

            return result;
        }

        private static class Proxy implements NewsListener {
            private IBinder remote;

            Proxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onNews(News[] news) throws RemoteException {
                // Request
                Parcel data = Parcel.obtain();
                // Reply
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("tv.tok.realmadridchina.soldanor.NewsListener");
                    // A null array is written as length -1, which the receiving side reads back as
                    // null.
                    data.writeTypedArray(news, 0);
                    // Flag 0 makes the call synchronous, so it waits until the receiving
                    // onTransact has run.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply;
                    // otherwise it returns normally.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
