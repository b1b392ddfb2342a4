/*
 * Serves a FileChannel over Binder, one method per channel operation. Every call catches
 * IOException and RuntimeException into the given ExceptionHolder, and numeric results fall back
 * to 0. Because all calls share one channel, its position carries over between them: a write
 * advances it and the next read starts where that write stopped.
 */
package me.zhanghai.android.files.provider.remote;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class RemoteSeekableByteChannelInterface extends IRemoteSeekableByteChannel.Stub {

    private final FileChannel mChannel;

    public RemoteSeekableByteChannelInterface(FileChannel channel) {
        mChannel = channel;
    }

    @Override
    public int read(byte[] dst, ExceptionHolder exceptionHolder) {
        try {
            // wrap makes a buffer over all of dst, so at most dst.length bytes are read at the
            // current position. FileChannel returns -1 at end of file, and that value is passed
            // back as is.
            return mChannel.read(ByteBuffer.wrap(dst));
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
            return 0;
        }
    }

    @Override
    public int write(byte[] src, ExceptionHolder exceptionHolder) {
        try {
            // FileChannel.write may write fewer bytes than src holds; the count it returns is
            // passed back and no retry is made.
            return mChannel.write(ByteBuffer.wrap(src));
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
            return 0;
        }
    }

    @Override
    public long position(ExceptionHolder exceptionHolder) {
        try {
            return mChannel.position();
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
            return 0;
        }
    }

    @Override
    public void position2(long newPosition, ExceptionHolder exceptionHolder) {
        try {
            // A negative newPosition makes FileChannel throw IllegalArgumentException, which ends
            // up in the holder like any I/O failure.
            mChannel.position(newPosition);
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
        }
    }

    @Override
    public long size(ExceptionHolder exceptionHolder) {
        try {
            return mChannel.size();
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
            return 0;
        }
    }

    @Override
    public void truncate(long size, ExceptionHolder exceptionHolder) {
        try {
            // A size at or above the current size leaves the file as it is. If the position lies
            // beyond the new size, FileChannel moves it back to the size.
            mChannel.truncate(size);
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
        }
    }

    @Override
    public void force(boolean metaData, ExceptionHolder exceptionHolder) {
        try {
            mChannel.force(metaData);
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
        }
    }

    @Override
    public void close(ExceptionHolder exceptionHolder) {
        try {
            // After this call, every other method on the same channel fails with
            // ClosedChannelException, which the holder carries.
            mChannel.close();
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
        }
    }
}
