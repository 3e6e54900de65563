// Stand-in for the IntelliJ Platform API: the PSI of one file.
package com.intellij.psi;

import com.intellij.lang.Language;

public interface PsiFile extends PsiFileSystemItem {
    PsiFile[] EMPTY_ARRAY = new PsiFile[0];

    @Override
    Language getLanguage();

    /**
     * Null by default, while IntelliJ gives the folder that holds the file.
     */
    @Override
    default PsiDirectory getParent() {
        return null;
    }

    @Override
    default PsiFile getContainingFile() {
        return this;
    }
}
