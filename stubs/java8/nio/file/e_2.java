/*
 * Stand-in for the NIO backport's file system class, which this piece of the app was built with
 * under this obfuscated name. It hands on to a java.nio.file.FileSystem.
 */
package java8.nio.file;

import java.io.IOException;
import java.nio.file.FileSystem;

public class e_2 {

    private final FileSystem mFileSystem;

    public e_2(FileSystem fileSystem) {
        mFileSystem = fileSystem;
    }

    public void close() throws IOException {
        mFileSystem.close();
    }
}
