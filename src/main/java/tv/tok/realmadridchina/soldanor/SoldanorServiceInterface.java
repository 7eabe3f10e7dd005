/*
 * Defines the binder contract that the client classes call on SoldanorService. It also supplies
 * the receiving Stub, which turns incoming transactions into calls of the twelve abstract methods.
 * Stub attaches itself under its descriptor string, so a local query for that descriptor yields
 * the stub object, which the clients cast and call directly. onTransact maps transaction codes 1
 * to 12, in declaration order, to add-then-remove pairs, and any sender must use the same
 * numbering and argument order.
 */
package tv.tok.realmadridchina.soldanor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract between the client classes and SoldanorService. Each listener kind has an
 * add/remove pair. Match and standings listeners are also keyed by a match code string.
 */
public interface SoldanorServiceInterface extends IInterface {

    /**
     * Results listeners use the DataListener type and are decoded through
     * DataListener.DataListenerStub in case 1.
     */
    public abstract void addResultsListener(DataListener dataListener) throws RemoteException;
    public abstract void removeResultsListener(DataListener dataListener) throws RemoteException;

    public abstract void addNewsListener(NewsListener newsListener) throws RemoteException;
    public abstract void removeNewsListener(NewsListener newsListener) throws RemoteException;

    public abstract void addFixturesListener(FixturesListener fixturesListener) throws RemoteException;
    public abstract void removeFixturesListener(FixturesListener fixturesListener) throws RemoteException;

    /**
     * The match code is passed as well as the listener. In a transaction it is written before the
     * listener binder.
     */
    public abstract void addMatchListener(String matchCode, MatchListener matchListener) throws RemoteException;
    public abstract void removeMatchListener(String matchCode, MatchListener matchListener) throws RemoteException;

    /**
     * Standings listeners take the same string-plus-listener pair as match listeners, decoded in
     * cases 9 and 10.
     */
    public abstract void addStandingsListener(String matchCode, StandingsListener standingsListener) throws RemoteException;
    public abstract void removeStandingsListener(String matchCode, StandingsListener standingsListener) throws RemoteException;

    public abstract void addPlayerCardsListener(PlayerCardsListener playerCardsListener) throws RemoteException;
    public abstract void removePlayerCardsListener(PlayerCardsListener playerCardsListener) throws RemoteException;

    /**
     * Subclasses implement the twelve methods, and the stub itself is the IBinder handed out. That
     * is why the clients can cast the binder they receive to this interface.
     */
    public static abstract class Stub extends Binder implements SoldanorServiceInterface {

        public Stub() {
            // The descriptor must match the interface token a caller writes, since every case
            // below checks it with enforceInterface.
            this.attachInterface(this, "tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
        }

        @Override
        public IBinder asBinder() {
            return (IBinder)this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Starts true so every handled case reports success; only the default branch replaces
            // it with the superclass result.
            boolean result = true;

            switch (code) {
                // Each case first checks the token. enforceInterface throws SecurityException for
                // a parcel written with another descriptor, so the method is not called.
                case 1:
                    // addResultsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    this.addResultsListener(DataListener.DataListenerStub.asInterface(data.readStrongBinder()));
                    // writeNoException marks the reply as successful for a caller that reads it
                    // with readException.
                    reply.writeNoException();
                    break;

                case 2:
                    // removeResultsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    this.removeResultsListener(DataListener.DataListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 3:
                    // addNewsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    // NewsListener.Stub.asInterface returns null for a null binder, the listener
                    // object itself for a local binder, and a Proxy otherwise.
                    this.addNewsListener(NewsListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 4:
                    // removeNewsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    this.removeNewsListener(NewsListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 5:
                    // addFixturesListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    this.addFixturesListener(FixturesListener.FixturesListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 6:
                    // removeFixturesListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    this.removeFixturesListener(FixturesListener.FixturesListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 7:
                    // addMatchListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    // The match code string is read before the listener binder, so a sender must
                    // write them in that order or the reads misalign.
                    this.addMatchListener(data.readString(), MatchListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 8:
                    // removeMatchListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    // Removal decodes the same two arguments, in the same order, as case 7.
                    this.removeMatchListener(data.readString(), MatchListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 9:
                    // addStandingsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    // Standings use the same layout: the match code string first, then the
                    // listener binder.
                    this.addStandingsListener(data.readString(), StandingsListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 10:
                    // removeStandingsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    this.removeStandingsListener(data.readString(), StandingsListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 11:
                    // addPlayerCardsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    // PlayerCardsListener.Stub.asInterface gives the local listener in-process, or
                    // a Proxy whose onPlayerCards becomes a transaction back to the caller.
                    this.addPlayerCardsListener(PlayerCardsListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case 12:
                    // removePlayerCardsListener
                    data.enforceInterface("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    this.removePlayerCardsListener(PlayerCardsListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;

                case INTERFACE_TRANSACTION: {
                    // interface descriptor request
                    reply.writeString("tv.tok.realmadridchina.soldanor.SoldanorServiceBinder");
                    break;
                }

                default: {
                    // Unknown codes go to Binder.onTransact, whose return value becomes the
                    // result.
                    result = super.onTransact(code, data, reply, flags);
                }
            }

            return result;
        }
    }
}
