// Stand-in for the IntelliJ Platform API: the shared local file system.
package com.intellij.openapi.vfs.local;

public class LocalFileSystem extends CoreLocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }
}
