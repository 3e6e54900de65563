// Stand-in for the IntelliJ Platform API: a file that declares classes.
package com.intellij.psi;

public interface PsiClassOwner extends PsiFile {
    /** The top-level classes the file declares. */
    PsiClass[] getClasses();
}
