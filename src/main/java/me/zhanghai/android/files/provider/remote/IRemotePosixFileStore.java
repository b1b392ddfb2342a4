/*
 * Lets one process set a POSIX file store's read-only flag and query its total, usable and
 * unallocated space in another process over a binder. Stub is the receiving side: onTransact picks
 * a method by transaction code, runs it with a fresh ExceptionHolder, and writes the result and
 * then the holder into the reply. Proxy is the calling side: it writes the arguments, makes a
 * blocking transact, and reads the reply back in the same order. The implementation can report an
 * error in the holder as reply data, so callers should inspect their holder after each call.
 */
package me.zhanghai.android.files.provider.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemotePosixFileStore extends IInterface {
    void setReadOnly(boolean readOnly, ExceptionHolder exceptionHolder) throws RemoteException;
    long getTotalSpace(ExceptionHolder exceptionHolder) throws RemoteException;
    long getUsableSpace(ExceptionHolder exceptionHolder) throws RemoteException;
    long getUnallocatedSpace(ExceptionHolder exceptionHolder) throws RemoteException;

    abstract class Stub extends Binder implements IRemotePosixFileStore {
        /**
         * Every proxy call writes this token and the stub checks it with enforceInterface, so both
         * processes must use the same string; asInterface also looks it up to find a local object.
         */
        private static final String DESCRIPTOR =
                "me.zhanghai.android.files.provider.remote.IRemotePosixFileStore";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION: setReadOnly is +0 and
         * getUnallocatedSpace is +3. Proxy and stub share these values, so reordering or inserting
         * a code changes what a peer built with the old numbering would run.
         */
        static final int TRANSACTION_setReadOnly = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getTotalSpace = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getUsableSpace = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getUnallocatedSpace = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it, which lets
            // asInterface skip the proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder lives in this process and implements this
         * interface, it returns that object directly; otherwise it returns a Proxy that sends
         * every call through the binder.
         */
        public static IRemotePosixFileStore asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IRemotePosixFileStore) {
                return (IRemotePosixFileStore) localInterface;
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
                // Answers the framework's descriptor query with DESCRIPTOR instead of calling a
                // method.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setReadOnly:
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints: the proxy writes 1 or 0, and any nonzero value
                    // reads as true.
                    boolean readOnly = data.readInt() != 0;
                    // A fresh holder is made for each call because the proxy never sends the
                    // caller's holder; only this one's contents come back in the reply.
                    ExceptionHolder exceptionHolder = new ExceptionHolder();
                    this.setReadOnly(readOnly, exceptionHolder);
                    // The reply layout must match the proxy's reads exactly: the exception header,
                    // then any return value, then a flag of 1 marking the holder as present, then
                    // the holder itself.
                    reply.writeNoException();
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_getTotalSpace:
                    data.enforceInterface(DESCRIPTOR);
                    exceptionHolder = new ExceptionHolder();
                    long totalSpace = this.getTotalSpace(exceptionHolder);
                    reply.writeNoException();
                    // The long result comes before the holder flag. For example, a getTotalSpace
                    // reply is the header, the long, then 1, then the holder.
                    reply.writeLong(totalSpace);
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_getUsableSpace:
                    data.enforceInterface(DESCRIPTOR);
                    exceptionHolder = new ExceptionHolder();
                    long usableSpace = this.getUsableSpace(exceptionHolder);
                    reply.writeNoException();
                    reply.writeLong(usableSpace);
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_getUnallocatedSpace:
                    data.enforceInterface(DESCRIPTOR);
                    exceptionHolder = new ExceptionHolder();
                    long unallocatedSpace = this.getUnallocatedSpace(exceptionHolder);
                    reply.writeNoException();
                    reply.writeLong(unallocatedSpace);
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller-side implementation used when the binder is in another process. It holds only the
         * remote binder and keeps no other state.
         */
        private static class Proxy implements IRemotePosixFileStore {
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
            public void setReadOnly(boolean readOnly, ExceptionHolder exceptionHolder)
                    throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so they are returned even
                // when transact throws a RemoteException.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(readOnly ? 1 : 0);
                    // Flags of 0 make this a blocking two-way call, so the reply is filled by the
                    // time transact returns.
                    mRemote.transact(Stub.TRANSACTION_setReadOnly, data, reply, 0);
                    // Rethrows any exception the stub side recorded in the reply header before the
                    // payload is read.
                    reply.readException();
                    // The holder is read only when the flag is nonzero. The stub shown always
                    // writes 1, so the caller's holder is always filled from the reply.
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long getTotalSpace(ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getTotalSpace, data, reply, 0);
                    reply.readException();
                    // The long is read before the flag, matching the stub's writeLong followed by
                    // writeInt; swapping the two reads would misparse both.
                    result = reply.readLong();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // This is reached only when the try completes. Any exception inside it propagates
                // after both parcels are recycled, so result is never returned unassigned.
                return result;
            }

            @Override
            public long getUsableSpace(ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUsableSpace, data, reply, 0);
                    reply.readException();
                    // Same layout as getTotalSpace: a long, then the holder flag, then the holder.
                    result = reply.readLong();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public long getUnallocatedSpace(ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUnallocatedSpace, data, reply, 0);
                    reply.readException();
                    // Same layout as the other space queries: a long, then the holder flag, then
                    // the holder.
                    result = reply.readLong();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
