/*
 * Declares the store operations a remote peer may call. Each may throw IOException, which is
 * handed back through an ExceptionHolder rather than thrown.
 */
package me.zhanghai.android.files.provider.remote;

import java.io.IOException;

/**
 * A file store that RemotePosixFileStoreInterface serves to another process.
 */
public abstract class PosixFileStore {

    public abstract void setReadOnly(boolean readOnly) throws IOException;

    public abstract long getTotalSpace() throws IOException;

    public abstract long getUsableSpace() throws IOException;

    public abstract long getUnallocatedSpace() throws IOException;
}
