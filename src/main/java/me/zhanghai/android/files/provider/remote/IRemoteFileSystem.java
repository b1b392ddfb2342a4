/*
 * Defines a Binder interface with one call, close, split into a server-side Stub and a client-side
 * Proxy. Callers get an implementation from asInterface. Proxy.close writes the interface token
 * into a Parcel and transacts. Stub.onTransact checks that token and runs the real close with a
 * fresh ExceptionHolder. It then writes a flag and the holder into the reply, and the Proxy copies
 * them into the caller's holder.
 */
package me.zhanghai.android.files.provider.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for a file system in another process. The call reports failure through the
 * ExceptionHolder it is given; RemoteException covers only the transport.
 */
public interface IRemoteFileSystem extends IInterface {
    void close(ExceptionHolder exceptionHolder) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteFileSystem {
        private static final String DESCRIPTOR =
                "me.zhanghai.android.files.provider.remote.IRemoteFileSystem";

        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteFileSystem asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A Stub in the same process is returned directly, so its calls skip Parcels entirely;
            // any other binder gets wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IRemoteFileSystem) {
                return (IRemoteFileSystem) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_close:
                    // enforceInterface throws SecurityException if the token the Proxy wrote
                    // differs from DESCRIPTOR, so both sides must use this exact string.
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionHolder exceptionHolder = new ExceptionHolder();
                    this.close(exceptionHolder);
                    // The reply layout must match what Proxy.close reads: the no-exception header,
                    // then 1 meaning a holder follows, then the serialized exception.
                    reply.writeNoException();
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IRemoteFileSystem {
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
            public void close(ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_close, data, reply, 0);
                    // readException rethrows any exception the stub wrote with writeException. A
                    // flag of 0 would leave the caller's holder untouched, but this stub always
                    // writes 1, so the holder is always overwritten.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    // Both Parcels come from a shared pool, so they are recycled in finally even
                    // when transact or the reads throw.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
