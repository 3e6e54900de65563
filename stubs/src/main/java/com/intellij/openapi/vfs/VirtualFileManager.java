// Stand-in for the IntelliJ Platform API: file systems by protocol, URL lookup and file-system listeners.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.LocalFileSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtualFileManager {
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();
    private final List<VirtualFileListener> listeners = new CopyOnWriteArrayList<>();

    protected VirtualFileManager() {
    }

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    public static String extractProtocol(String url) {
        int idx = url.indexOf("://");
        return idx < 0 ? null : url.substring(0, idx);
    }

    public static String extractPath(String url) {
        int idx = url.indexOf("://");
        return idx < 0 ? url : url.substring(idx + 3);
    }

    public VirtualFileSystem getFileSystem(String protocol) {
        // Knows only file; the platform also serves jar and others.
        return "file".equals(protocol) ? LocalFileSystem.getInstance() : null;
    }

    public VirtualFile findFileByUrl(String url) {
        VirtualFileSystem fs = getFileSystem(extractProtocol(url));
        return fs == null ? null : fs.findFileByPath(extractPath(url));
    }

    public void addVirtualFileListener(VirtualFileListener listener) {
        // Stored only; this class never calls them, unlike the platform.
        listeners.add(listener);
    }

    public void removeVirtualFileListener(VirtualFileListener listener) {
        listeners.remove(listener);
    }
}
