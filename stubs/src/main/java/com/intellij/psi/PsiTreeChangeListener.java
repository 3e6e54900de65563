// Stand-in for the IntelliJ Platform API: told when the PSI of a file changes (here: after each change of its document).
package com.intellij.psi;

public interface PsiTreeChangeListener {
    void childrenChanged(PsiFile file);
}
