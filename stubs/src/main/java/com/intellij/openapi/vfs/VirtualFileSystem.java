// Stand-in for the IntelliJ Platform API: a file system addressed by a URL protocol.
package com.intellij.openapi.vfs;

public abstract class VirtualFileSystem {
    public abstract String getProtocol();

    public abstract VirtualFile findFileByPath(String path);

    public void addVirtualFileListener(VirtualFileListener listener) {
        VirtualFileManager.getInstance().addVirtualFileListener(listener);
    }

    public void removeVirtualFileListener(VirtualFileListener listener) {
        VirtualFileManager.getInstance().removeVirtualFileListener(listener);
    }
}
