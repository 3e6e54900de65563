// Stand-in for the IntelliJ Platform API: a file copied from another one.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
    private final VirtualFile original;

    public VirtualFileCopyEvent(Object requestor, VirtualFile original, VirtualFile created) {
        super(requestor, created, created.getParent());
        this.original = original;
    }
}
