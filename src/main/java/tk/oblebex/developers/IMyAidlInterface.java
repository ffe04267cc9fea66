/*
 * Carries the six OAuth service calls over Binder. Stub.onTransact reads each call's arguments
 * from the incoming Parcel in the order Proxy writes them and writes the result back. Proxy, which
 * Stub.asInterface returns for a binder from another process, marshals the arguments, blocks in
 * transact and reads the reply. Each caller's ObleBexListener travels as a strong binder so the
 * service can call back into the client. Transaction codes, argument order and reply shape form a
 * contract between both sides and must change together.
 */
package tk.oblebex.developers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Binder interface of ObleBexOAuthService. Stub receives calls, and Proxy sends them to a
 * remote Stub. The caller's ObleBexListener crosses as a binder.
 */
public interface IMyAidlInterface extends IInterface {

    /**
     * Implemented by the service; the constructor registers this object under DESCRIPTOR so that a
     * lookup from the same process finds it without marshalling.
     */
    abstract class Stub extends Binder implements IMyAidlInterface {
        private static final String DESCRIPTOR = "tk.oblebex.developers.IMyAidlInterface";
        /**
         * Codes are positional offsets from FIRST_CALL_TRANSACTION; renumbering one breaks every
         * peer built with the old numbers.
         */
        static final int TRANSACTION_getInstance = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_ObleBexClientRegist = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAccessToken = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getUserAdress = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getUserPhone = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_DeleteToken = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a binder living in this process returns the Stub itself,
         * so its calls are plain Java calls. Anything else, including a plain Binder that only
         * forwards transact, gets a Proxy.
         */
        public static IMyAidlInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IMyAidlInterface))) {
                return (IMyAidlInterface) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's request for this interface's descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_getInstance: {
                    // Rejects a parcel whose interface token is not DESCRIPTOR by throwing
                    // SecurityException before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the first readString is CLIENT_ID
                    // and the second CLIENT_SECRET, matching Proxy.getInstance's writes.
                    boolean _result = this.getInstance(data.readString(), data.readString());
                    reply.writeNoException();
                    // The boolean crosses as an int, 1 for true and 0 for false, and Proxy reads
                    // any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_ObleBexClientRegist: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder yields a null listener; a binder from another process yields a
                    // listener proxy.
                    ObleBexListener _arg0 = ObleBexListener.Stub.asInterface(data.readStrongBinder());
                    this.ObleBexClientRegist(_arg0, data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }

                // These four share one layout: the listener binder, then the token or client id,
                // plus CLIENT_SECRET for getAccessToken only, and a string reply.
                case TRANSACTION_getAccessToken:
                case TRANSACTION_getUserAdress:
                case TRANSACTION_getUserPhone:
                case TRANSACTION_DeleteToken: {
                    data.enforceInterface(DESCRIPTOR);
                    ObleBexListener _arg0 = ObleBexListener.Stub.asInterface(data.readStrongBinder());
                    String _arg1 = data.readString();
                    String _result = null;
                    if (code == TRANSACTION_getAccessToken) {
                        // The secret is read only here because Proxy writes a second string only
                        // for getAccessToken.
                        _result = this.getAccessToken(_arg0, _arg1, data.readString());
                    } else if (code == TRANSACTION_getUserAdress) {
                        _result = this.getUserAdress(_arg0, _arg1);
                    } else if (code == TRANSACTION_getUserPhone) {
                        _result = this.getUserPhone(_arg0, _arg1);
                    } else {
                        this.DeleteToken(_arg0, _arg1);
                    }
                    // DeleteToken also writes a null string, so that every reply in this group has
                    // the shape call() reads.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }

            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMyAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean getInstance(String CLIENT_ID, String CLIENT_SECRET) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(CLIENT_ID);
                    _data.writeString(CLIENT_SECRET);
                    mRemote.transact(Stub.TRANSACTION_getInstance, _data, _reply, 0);
                    // Rethrows an exception the Stub wrote into the reply; after writeNoException
                    // it returns normally.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void ObleBexClientRegist(ObleBexListener callback, String CLIENT_ID, String CLIENT_SECRET, String PROJECT_NAME) throws RemoteException {
                // The reply string of this void call is read and dropped.
                call(Stub.TRANSACTION_ObleBexClientRegist, callback, CLIENT_ID, CLIENT_SECRET, PROJECT_NAME);
            }

            @Override
            public String getAccessToken(ObleBexListener callback, String CLIENT_ID, String CLIENT_SECRET) throws RemoteException {
                return call(Stub.TRANSACTION_getAccessToken, callback, CLIENT_ID, CLIENT_SECRET);
            }

            @Override
            public String getUserAdress(ObleBexListener callback, String access_token) throws RemoteException {
                return call(Stub.TRANSACTION_getUserAdress, callback, access_token);
            }

            @Override
            public String getUserPhone(ObleBexListener callback, String access_token) throws RemoteException {
                return call(Stub.TRANSACTION_getUserPhone, callback, access_token);
            }

            @Override
            public void DeleteToken(ObleBexListener callback, String access_token) throws RemoteException {
                call(Stub.TRANSACTION_DeleteToken, callback, access_token);
            }

            /**
             * Sends the listener's binder and the strings, waits for the reply and returns its
             * string; a call without a result reads as null.
             */
            private String call(int code, ObleBexListener callback, String... args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback crosses as a null binder, which the Stub turns back into a
                    // null listener.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Written in argument order, which the Stub's readString calls mirror.
                    for (String arg : args) {
                        _data.writeString(arg);
                    }
                    // Flags 0 makes this a two-way call that blocks until the Stub has replied.
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public boolean getInstance(String CLIENT_ID, String CLIENT_SECRET) throws RemoteException;

    public void ObleBexClientRegist(ObleBexListener callback, String CLIENT_ID, String CLIENT_SECRET, String PROJECT_NAME) throws RemoteException;

    public String getAccessToken(ObleBexListener callback, String CLIENT_ID, String CLIENT_SECRET) throws RemoteException;

    public String getUserAdress(ObleBexListener callback, String access_token) throws RemoteException;

    public String getUserPhone(ObleBexListener callback, String access_token) throws RemoteException;

    public void DeleteToken(ObleBexListener callback, String access_token) throws RemoteException;
}
