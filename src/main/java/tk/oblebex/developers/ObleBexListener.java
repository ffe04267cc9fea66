/*
 * Defines a three-callback Binder interface and its marshalling. Stub receives transactions and
 * dispatches them to OnFinished, OnConnected and OnDisconneted, while Proxy turns those calls into
 * one-way transactions on a remote binder. asInterface returns the local object when the binder
 * lives in this process and wraps it in a Proxy otherwise. Both sides use the same descriptor
 * token and transaction codes.
 */
package tk.oblebex.developers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ObleBexListener extends IInterface {

    abstract class Stub extends Binder implements ObleBexListener {
        /**
         * Both ends write or check this token; a parcel carrying another token is rejected by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "tk.oblebex.developers.ObleBexListener";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, so OnFinished is 1, OnConnected 2 and
         * OnDisconneted 3; Stub and Proxy must keep the same numbering.
         */
        static final int TRANSACTION_OnFinished = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_OnConnected = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_OnDisconneted = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under the descriptor so asInterface finds it in-process and
            // skips the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ObleBexListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            // In the same process the binder is this Stub itself, so calls reach its methods
            // without parceling.
            if (((iin != null) && (iin instanceof ObleBexListener))) {
                return (ObleBexListener) iin;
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
                // Answers the system's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_OnFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the one int that Proxy.OnFinished writes after the token.
                    int _arg0 = data.readInt();
                    this.OnFinished(_arg0);
                    return true;
                }

                case TRANSACTION_OnConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    this.OnConnected();
                    return true;
                }

                case TRANSACTION_OnDisconneted: {
                    data.enforceInterface(DESCRIPTOR);
                    this.OnDisconneted();
                    return true;
                }
            }

            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ObleBexListener {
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
            public void OnFinished(int eventstatus) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(eventstatus);
                    // FLAG_ONEWAY returns without waiting for the remote method, so no reply
                    // parcel is passed.
                    mRemote.transact(Stub.TRANSACTION_OnFinished, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled parcel goes back even if transact throws.
                    _data.recycle();
                }

            }

            @Override
            public void OnConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_OnConnected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            @Override
            public void OnDisconneted() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_OnDisconneted, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    public void OnFinished(int eventstatus) throws RemoteException;

    public void OnConnected() throws RemoteException;

    public void OnDisconneted() throws RemoteException;
}
