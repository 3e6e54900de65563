// Stand-in for the IntelliJ Platform API: a file or folder seen through a VirtualFileSystem.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class VirtualFile extends UserDataHolderBase {
    public abstract String getName();

    /** System-independent path (forward slashes). */
    public abstract String getPath();

    public abstract VirtualFileSystem getFileSystem();

    public abstract boolean isDirectory();

    public abstract boolean isValid();

    public abstract VirtualFile getParent();

    public abstract VirtualFile[] getChildren();

    public abstract byte[] contentsToByteArray() throws IOException;

    public abstract long getTimeStamp();

    public boolean exists() {
        return isValid();
    }

    public boolean isWritable() {
        // Always false here; in the platform each file system decides.
        return false;
    }

    public String getCanonicalPath() {
        return getPath();
    }

    public String getUrl() {
        return getFileSystem().getProtocol() + "://" + getPath();
    }

    public Charset getCharset() {
        // Always UTF-8; the platform gives the file's own charset.
        return StandardCharsets.UTF_8;
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(contentsToByteArray());
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
