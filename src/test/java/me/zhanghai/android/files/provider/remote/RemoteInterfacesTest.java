/*
 * Tests the three remote interfaces end to end. Each test wraps a server-side object in its Stub
 * and reaches it through crossProcess, so asInterface hands back a Proxy. Each test checks both
 * the returned values and the failures that come back in an ExceptionHolder. One holder is reused
 * within each test, so every assertion on it reads what the latest call left there.
 */
package me.zhanghai.android.files.provider.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java8.nio.file.e_2;

/**
 * Each call goes through the Proxy: the Stub's binder is reached only through a plain Binder with
 * no local interface, so every call crosses real Parcels, as between processes.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInterfacesTest {

    private static IBinder crossProcess(Binder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // Passes the caller's own Parcels on, so the stub reads exactly what the Proxy
                // wrote, and the Proxy reads back exactly what the stub replied.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void closesFileSystemAndReturnsItsFailure() throws Exception {
        Path zip = Files.createTempDirectory("remote").resolve("a.zip");
        // The create option makes the zip provider build a new a.zip; the file system stays open
        // until the remote close below.
        FileSystem zipFileSystem = FileSystems.newFileSystem(zip, Map.of("create", "true"));
        IRemoteFileSystem remote = IRemoteFileSystem.Stub.asInterface(crossProcess(
                new RemoteFileSystemInterface(new e_2(zipFileSystem))));
        ExceptionHolder holder = new ExceptionHolder();
        remote.close(holder);
        // The stub still wrote the holder with a null exception, so the proxied close set this
        // holder to null.
        assertNull(holder.getException());
        assertFalse(zipFileSystem.isOpen());

        // Closing the default file system throws UnsupportedOperationException, and the test
        // expects that exact class to arrive in the holder after the Parcel round trip.
        remote = IRemoteFileSystem.Stub.asInterface(crossProcess(
                new RemoteFileSystemInterface(new e_2(FileSystems.getDefault()))));
        remote.close(holder);
        assertEquals(UnsupportedOperationException.class, holder.getException().getClass());
    }

    @Test
    public void fileStoreCallsReachTheStore() throws Exception {
        List<Boolean> readOnlyCalls = new ArrayList<>();
        IRemotePosixFileStore remote = IRemotePosixFileStore.Stub.asInterface(crossProcess(
                new RemotePosixFileStoreInterface(new PosixFileStore() {
                    @Override
                    public void setReadOnly(boolean readOnly) {
                        readOnlyCalls.add(readOnly);
                    }

                    @Override
                    public long getTotalSpace() {
                        // 3_000_000_000 exceeds Integer.MAX_VALUE, so this return value only
                        // matches if the long survives the Parcel whole.
                        return 3_000_000_000L;
                    }

                    @Override
                    public long getUsableSpace() {
                        return 2_000_000_000L;
                    }

                    @Override
                    public long getUnallocatedSpace() throws IOException {
                        throw new IOException("store is gone");
                    }
                })));
        ExceptionHolder holder = new ExceptionHolder();
        remote.setReadOnly(true, holder);
        remote.setReadOnly(false, holder);
        assertEquals(List.of(true, false), readOnlyCalls);
        assertEquals(3_000_000_000L, remote.getTotalSpace(holder));
        assertEquals(2_000_000_000L, remote.getUsableSpace(holder));
        assertNull(holder.getException());

        // The 0 this call returns is ignored; only the holder shows the failure, with its class
        // and message kept.
        remote.getUnallocatedSpace(holder);
        assertEquals(IOException.class, holder.getException().getClass());
        assertEquals("store is gone", holder.getException().getMessage());
    }

    @Test
    public void byteChannelCallsReachTheFile() throws Exception {
        Path file = Files.createTempFile("remote", ".txt");
        IRemoteSeekableByteChannel remote = IRemoteSeekableByteChannel.Stub.asInterface(
                crossProcess(new RemoteSeekableByteChannelInterface(FileChannel.open(file,
                        StandardOpenOption.READ, StandardOpenOption.WRITE))));
        ExceptionHolder holder = new ExceptionHolder();
        // A new channel starts at position 0, so writing 11 bytes leaves it at 11. position2(6)
        // then puts it on the "w", and a 5-byte read yields "world" and leaves the position at 11.
        assertEquals(11, remote.write("hello world".getBytes(StandardCharsets.UTF_8), holder));
        assertEquals(11, remote.position(holder));
        remote.position2(6, holder);
        byte[] buffer = new byte[5];
        assertEquals(5, remote.read(buffer, holder));
        assertEquals("world", new String(buffer, StandardCharsets.UTF_8));
        // truncate(5) cuts the file to "hello" and, because the position 11 lies beyond it, also
        // pulls the position back to 5.
        remote.truncate(5, holder);
        assertEquals(5, remote.size(holder));
        remote.force(true, holder);
        assertNull(holder.getException());
        assertEquals("hello", Files.readString(file));

        // The holder still held null, and now it holds the IllegalArgumentException that
        // FileChannel throws for a negative position.
        remote.position2(-1, holder);
        assertEquals(IllegalArgumentException.class, holder.getException().getClass());
        remote.close(holder);
        remote.read(buffer, holder);
        // instanceof rather than class equality lets a subclass of ClosedChannelException pass as
        // well.
        assertTrue(holder.getException() instanceof ClosedChannelException);
    }
}
