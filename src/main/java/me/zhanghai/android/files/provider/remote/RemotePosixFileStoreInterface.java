/*
 * Serves a PosixFileStore over Binder. Each method forwards to the wrapped store and, on
 * IOException or RuntimeException, stores the exception in the caller's holder instead of
 * throwing.
 */
package me.zhanghai.android.files.provider.remote;

import java.io.IOException;

public class RemotePosixFileStoreInterface extends IRemotePosixFileStore.Stub {

    private final PosixFileStore mFileStore;

    public RemotePosixFileStoreInterface(PosixFileStore fileStore) {
        mFileStore = fileStore;
    }

    @Override
    public void setReadOnly(boolean readOnly, ExceptionHolder exceptionHolder) {
        try {
            mFileStore.setReadOnly(readOnly);
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
        }
    }

    @Override
    public long getTotalSpace(ExceptionHolder exceptionHolder) {
        try {
            return mFileStore.getTotalSpace();
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
            // The 0 is only a filler value, and a real store could also report 0, so callers must
            // check the holder to tell a failure apart.
            return 0;
        }
    }

    @Override
    public long getUsableSpace(ExceptionHolder exceptionHolder) {
        try {
            return mFileStore.getUsableSpace();
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
            return 0;
        }
    }

    @Override
    public long getUnallocatedSpace(ExceptionHolder exceptionHolder) {
        try {
            return mFileStore.getUnallocatedSpace();
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
            return 0;
        }
    }
}
