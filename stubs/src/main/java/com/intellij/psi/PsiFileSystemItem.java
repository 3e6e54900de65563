// Stand-in for the IntelliJ Platform API: a file or a directory in the PSI.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiNamedElement {
    default VirtualFile getVirtualFile() {
        return null;
    }
}
