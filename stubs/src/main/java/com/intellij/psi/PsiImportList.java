// Stand-in for the IntelliJ Platform API: the import statements of a Java file.
package com.intellij.psi;

public interface PsiImportList extends PsiElement {
    PsiImportStatement[] getImportStatements();
}
