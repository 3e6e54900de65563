// Stand-in for the IntelliJ Platform API: the PSI of a folder.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem {
    PsiFile[] getFiles();
}
