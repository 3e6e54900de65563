// Stand-in for the IntelliJ Platform API: a file property (name, writability, ...) changed.
package com.intellij.openapi.vfs;

public class VirtualFilePropertyEvent extends VirtualFileEvent {
    public static final String PROP_NAME = "name";
    private final String propertyName;

    public VirtualFilePropertyEvent(Object requestor, VirtualFile file, String propertyName) {
        super(requestor, file, file.getParent());
        this.propertyName = propertyName;
    }
}
