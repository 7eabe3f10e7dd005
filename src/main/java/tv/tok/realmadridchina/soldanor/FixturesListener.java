/*
 * Binder plumbing for delivering an array of FixturesEntry to a listener, possibly in another
 * process. FixturesListenerStub unpacks incoming calls in onTransact and hands them to onFixtures.
 * FixturesListenerProxy packs the array and makes a blocking transact call. asInterface returns
 * the local object when the binder is in this process and a proxy otherwise.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FixturesListener extends IInterface {

    void onFixtures(FixturesEntry[] fixtures) throws RemoteException;

    public abstract static class FixturesListenerStub extends Binder implements FixturesListener {
        private static final String DESCRIPTOR = "tv.tok.realmadridchina.soldanor.FixturesListener";
        private static final int TRANSACTION_onFixtures = IBinder.FIRST_CALL_TRANSACTION;

        public FixturesListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. The local query succeeds only for a stub living in this
         * process.
         */
        public static FixturesListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface i = binder.queryLocalInterface(DESCRIPTOR);
            if (i != null && i instanceof FixturesListener) {
                return (FixturesListener)i;
            }
            return new FixturesListenerProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onFixtures: {
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArray reads the length and elements that writeTypedArray wrote,
                    // so a null array sent by the proxy arrives as null.
                    FixturesEntry[] fixtures = data.createTypedArray(FixturesEntry.CREATOR);
                    this.onFixtures(fixtures);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class FixturesListenerProxy implements FixturesListener {
            private IBinder remote;

            FixturesListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onFixtures(FixturesEntry[] fixtures) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The array length goes first and each element is written by
                    // FixturesEntry.writeToParcel. A null array is encoded so the receiver gets
                    // null.
                    _data.writeTypedArray(fixtures, 0);
                    remote.transact(TRANSACTION_onFixtures, _data, _reply, 0);
                    // Rethrows an exception the receiving side reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
