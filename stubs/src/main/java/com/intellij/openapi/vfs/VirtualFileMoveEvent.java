// Stand-in for the IntelliJ Platform API: a file moved to another folder.
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
    private final VirtualFile oldParent;

    public VirtualFileMoveEvent(Object requestor, VirtualFile file, VirtualFile oldParent, VirtualFile newParent) {
        super(requestor, file, newParent);
        this.oldParent = oldParent;
    }

    public VirtualFile getOldParent() {
        return oldParent;
    }
}
