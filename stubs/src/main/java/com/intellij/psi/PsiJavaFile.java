// Stand-in for the IntelliJ Platform API: the PSI of a .java file.
package com.intellij.psi;

public interface PsiJavaFile extends PsiClassOwner {
    PsiImportList getImportList();

    String getPackageName();
}
