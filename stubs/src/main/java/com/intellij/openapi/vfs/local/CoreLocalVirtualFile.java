// Stand-in for the IntelliJ Platform API: a VirtualFile over a java.io.File.
package com.intellij.openapi.vfs.local;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class CoreLocalVirtualFile extends VirtualFile {
    private final CoreLocalFileSystem fileSystem;
    private final File file;

    public CoreLocalVirtualFile(CoreLocalFileSystem fileSystem, File file) {
        this.fileSystem = fileSystem;
        this.file = file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getPath() {
        return file.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public String getCanonicalPath() {
        try {
            return file.getCanonicalPath().replace(File.separatorChar, '/');
        } catch (IOException e) {
            return getPath();
        }
    }

    @Override
    public VirtualFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isValid() {
        return file.exists();
    }

    @Override
    public boolean isWritable() {
        return file.canWrite();
    }

    @Override
    public VirtualFile getParent() {
        File parent = file.getParentFile();
        return parent == null ? null : fileSystem.fileFor(parent);
    }

    @Override
    public VirtualFile[] getChildren() {
        File[] files = file.listFiles();
        if (files == null) {
            return new VirtualFile[0];
        }
        Arrays.sort(files);
        return Arrays.stream(files).map(fileSystem::fileFor).toArray(VirtualFile[]::new);
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    @Override
    public long getTimeStamp() {
        return file.lastModified();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CoreLocalVirtualFile && ((CoreLocalVirtualFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
