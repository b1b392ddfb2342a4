/*
 * Lets code in one process drive a seekable byte channel in another process over a binder: read,
 * write, get or set the position, get the size, truncate, force and close. Stub.onTransact decodes
 * each call by its transaction code, runs the abstract method with a fresh ExceptionHolder, and
 * writes any result followed by the holder. Proxy encodes the arguments, makes a blocking
 * transact, and decodes the reply in the same order. Proxy keeps nothing but the binder, so every
 * call reaches the same remote object. A read request sends only a length and gets the filled
 * buffer back; a write request sends the bytes themselves.
 */
package me.zhanghai.android.files.provider.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteSeekableByteChannel extends IInterface {
    int read(byte[] dst, ExceptionHolder exceptionHolder) throws RemoteException;
    int write(byte[] src, ExceptionHolder exceptionHolder) throws RemoteException;
    long position(ExceptionHolder exceptionHolder) throws RemoteException;
    void position2(long newPosition, ExceptionHolder exceptionHolder) throws RemoteException;
    long size(ExceptionHolder exceptionHolder) throws RemoteException;
    void truncate(long size, ExceptionHolder exceptionHolder) throws RemoteException;
    void force(boolean metaData, ExceptionHolder exceptionHolder) throws RemoteException;
    void close(ExceptionHolder exceptionHolder) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteSeekableByteChannel {
        /**
         * Every proxy call writes this token and the stub checks it with enforceInterface, so both
         * processes must use the same string; asInterface also looks it up for a local object.
         */
        private static final String DESCRIPTOR =
                "me.zhanghai.android.files.provider.remote.IRemoteSeekableByteChannel";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION: read is +0 and close is +7. Proxy
         * and stub share these values, so reordering or inserting one changes what a peer with the
         * old numbering would run.
         */
        static final int TRANSACTION_read = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_write = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_position = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_position2 = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_size = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_truncate = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_force = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_close = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface returns it, which lets
            // asInterface skip the proxy within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A same-process object that implements this interface is
         * returned directly; any other binder is wrapped in a Proxy.
         */
        public static IRemoteSeekableByteChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IRemoteSeekableByteChannel) {
                return (IRemoteSeekableByteChannel) localInterface;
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
                case TRANSACTION_read:
                    data.enforceInterface(DESCRIPTOR);
                    // The proxy sends only the destination length, or -1 for a null array, so no
                    // bytes cross for a read request.
                    int dstLength = data.readInt();
                    // A non-negative length gets a new zeroed array for the implementation to
                    // fill; for example, 4096 gives byte[4096]. A negative length passes null to
                    // read.
                    byte[] buffer = dstLength >= 0 ? new byte[dstLength] : null;
                    ExceptionHolder exceptionHolder = new ExceptionHolder();
                    // count is whatever the implementation returns and can be smaller than the
                    // buffer; it is sent separately from the bytes.
                    int count = this.read(buffer, exceptionHolder);
                    reply.writeNoException();
                    reply.writeInt(count);
                    // The whole buffer goes back whatever count is, so an 8192-byte request always
                    // returns all 8192 bytes alongside count.
                    reply.writeByteArray(buffer);
                    // The flag of 1 tells the proxy a holder follows. The proxy reads it only
                    // after count and the array, so this order is fixed.
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_write:
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray rebuilds the array the proxy wrote, or gives null if the
                    // proxy wrote a null array.
                    buffer = data.createByteArray();
                    exceptionHolder = new ExceptionHolder();
                    count = this.write(buffer, exceptionHolder);
                    reply.writeNoException();
                    // A write reply carries the count but no buffer, unlike a read reply.
                    reply.writeInt(count);
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_position:
                    data.enforceInterface(DESCRIPTOR);
                    exceptionHolder = new ExceptionHolder();
                    long position = this.position(exceptionHolder);
                    reply.writeNoException();
                    reply.writeLong(position);
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_position2:
                    data.enforceInterface(DESCRIPTOR);
                    // position2 is the setter: it carries the new position as a long, and its
                    // reply holds only the holder.
                    long newPosition = data.readLong();
                    exceptionHolder = new ExceptionHolder();
                    this.position2(newPosition, exceptionHolder);
                    reply.writeNoException();
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_size:
                    data.enforceInterface(DESCRIPTOR);
                    exceptionHolder = new ExceptionHolder();
                    long size = this.size(exceptionHolder);
                    reply.writeNoException();
                    reply.writeLong(size);
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_truncate:
                    data.enforceInterface(DESCRIPTOR);
                    // The new size is read as a long, in the slot where the proxy's truncate wrote
                    // it.
                    long newSize = data.readLong();
                    exceptionHolder = new ExceptionHolder();
                    this.truncate(newSize, exceptionHolder);
                    reply.writeNoException();
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_force:
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints, and any nonzero value reads as true.
                    boolean metaData = data.readInt() != 0;
                    exceptionHolder = new ExceptionHolder();
                    this.force(metaData, exceptionHolder);
                    reply.writeNoException();
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_close:
                    data.enforceInterface(DESCRIPTOR);
                    exceptionHolder = new ExceptionHolder();
                    // Close's reply, like the other void calls, holds only the holder flag and the
                    // holder.
                    this.close(exceptionHolder);
                    reply.writeNoException();
                    reply.writeInt(1);
                    exceptionHolder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Caller-side implementation used when the binder belongs to another process. Its only
         * state is the remote binder.
         */
        private static class Proxy implements IRemoteSeekableByteChannel {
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
            public int read(byte[] dst, ExceptionHolder exceptionHolder) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, so they are returned even
                // if transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null destination is encoded as -1 so the stub passes null to read;
                    // otherwise only the length is sent, never the contents.
                    if (dst == null) {
                        data.writeInt(-1);
                    } else {
                        data.writeInt(dst.length);
                    }
                    // Flags of 0 make this a blocking two-way call, so the reply is filled by the
                    // time transact returns.
                    mRemote.transact(Stub.TRANSACTION_read, data, reply, 0);
                    // Rethrows any exception the stub side recorded in the reply header before the
                    // payload is read.
                    reply.readException();
                    result = reply.readInt();
                    // Copies the returned bytes into the caller's dst in place.
                    // Parcel.readByteArray requires the incoming length to equal dst.length, which
                    // holds when the stub sends back the array it allocated from that same length.
                    reply.readByteArray(dst);
                    // The holder is read only when the stub wrote a nonzero flag; the stub shown
                    // always writes 1.
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // result is returned only if the try completes; otherwise the exception propagates
                // after both parcels are recycled.
                return result;
            }

            @Override
            public int write(byte[] src, ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The whole src array is copied into the parcel. A null src is written as a
                    // null array, which the stub recreates as null.
                    data.writeByteArray(src);
                    mRemote.transact(Stub.TRANSACTION_write, data, reply, 0);
                    reply.readException();
                    // The int count is read before the holder flag, matching the stub's write
                    // order.
                    result = reply.readInt();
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
            public long position(ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_position, data, reply, 0);
                    reply.readException();
                    // The long comes before the flag, matching the stub's writeLong followed by
                    // writeInt.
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
            public void position2(long newPosition, ExceptionHolder exceptionHolder)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The new position is sent as a long and read back by the stub with readLong;
                    // the reply holds no return value.
                    data.writeLong(newPosition);
                    mRemote.transact(Stub.TRANSACTION_position2, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public long size(ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_size, data, reply, 0);
                    reply.readException();
                    // The long size comes before the holder flag, as with position.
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
            public void truncate(long size, ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The requested size is sent as a long; only the holder flag and the holder
                    // come back.
                    data.writeLong(size);
                    mRemote.transact(Stub.TRANSACTION_truncate, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void force(boolean metaData, ExceptionHolder exceptionHolder)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // metaData is sent as 1 or 0, and the stub treats any nonzero value as true.
                    data.writeInt(metaData ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_force, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void close(ExceptionHolder exceptionHolder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Like every call here, close blocks until the remote side returns and then
                    // reads the holder from the reply.
                    mRemote.transact(Stub.TRANSACTION_close, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        exceptionHolder.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
