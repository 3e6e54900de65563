// Stand-in for the IntelliJ Platform API: a file that declares classes.
package com.intellij.psi;

public interface PsiClassOwner extends PsiFile {
    /** No Java parser here, so no class is known. */
    default PsiClass[] getClasses() {
        return new PsiClass[0];
    }
}
