// Stand-in for the IntelliJ Platform API: a change of one file.
package com.intellij.openapi.vfs;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
    private final VirtualFile file;
    private final VirtualFile parent;
    private final String fileName;

    public VirtualFileEvent(Object requestor, VirtualFile file, VirtualFile parent) {
        super(requestor == null ? file : requestor);
        this.file = file;
        this.parent = parent;
        this.fileName = file.getName();
    }

    public VirtualFile getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }
}
