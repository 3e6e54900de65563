// Stand-in for the IntelliJ Platform API: the local disk as a VirtualFileSystem ("file" protocol).
package com.intellij.openapi.vfs.local;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreLocalFileSystem extends VirtualFileSystem {
    private static final Map<File, VirtualFile> FILES = new ConcurrentHashMap<>();

    @Override
    public String getProtocol() {
        return "file";
    }

    @Override
    public VirtualFile findFileByPath(String path) {
        return path == null ? null : findFileByIoFile(new File(path));
    }

    public VirtualFile findFileByIoFile(File file) {
        return file.exists() ? fileFor(file.toPath().toAbsolutePath().normalize().toFile()) : null;
    }

    /** One VirtualFile per path, so user data put on it stays. */
    VirtualFile fileFor(File file) {
        return FILES.computeIfAbsent(file, f -> new CoreLocalVirtualFile(this, f));
    }
}
