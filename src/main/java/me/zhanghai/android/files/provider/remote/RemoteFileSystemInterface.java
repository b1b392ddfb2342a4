package me.zhanghai.android.files.provider.remote;

import java.io.IOException;

import java8.nio.file.e_2;

/**
 * Serves close requests from the IRemoteFileSystem stub by closing the wrapped e_2 object, storing
 * any IOException or RuntimeException in the holder instead of throwing it across the binder.
 */
public class RemoteFileSystemInterface extends IRemoteFileSystem.Stub {

    private final e_2 mFileSystem;

    public RemoteFileSystemInterface(e_2 fileSystem) {
        mFileSystem = fileSystem;
    }

    @Override
    public void close(ExceptionHolder exceptionHolder) {
        try {
            mFileSystem.close();
        } catch (IOException | RuntimeException e) {
            exceptionHolder.setException(e);
        }
    }
}
