/*
 * Binder plumbing for delivering Data to a listener, possibly in another process. DataListenerStub
 * is the receiving side: implementers extend it, and onTransact unpacks incoming calls into
 * onData. DataListenerProxy is the sending side: it packs a Data into a Parcel and makes a
 * blocking transact call. asInterface picks between them, returning the local object when the
 * binder lives in this process and a proxy otherwise.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DataListener extends IInterface {
    void onData(Data data) throws RemoteException;

    public abstract static class DataListenerStub extends Binder implements DataListener {
        private static final String DESCRIPTOR = "tv.tok.realmadridchina.soldanor.DataListener";
        /**
         * The proxy sends this code and onTransact dispatches on it, so both sides must use the
         * same value.
         */
        private static final int TRANSACTION_onData = IBinder.FIRST_CALL_TRANSACTION;

        public DataListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static DataListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof DataListener) {
                return (DataListener)i;
            }
            return new DataListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query with this interface's name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onData: {
                    data.enforceInterface(DESCRIPTOR);
                    Data _arg0;
                    // A leading int of 0 means the sender passed null. Any other value is followed
                    // by the Data fields, read in the order Data.writeToParcel wrote them.
                    if (data.readInt() != 0) {
                        _arg0 = Data.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onData(_arg0);
                    // Writes the no-exception marker that the proxy's readException expects.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class DataListenerProxy implements DataListener {
            private IBinder remote;

            DataListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onData(Data data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token lets the receiver's enforceInterface check that the call targets
                    // this interface.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so it blocks until the receiver's onData
                    // returns.
                    remote.transact(TRANSACTION_onData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
