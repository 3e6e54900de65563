// Stand-in for the IntelliJ Platform API: one (non-static) import statement.
package com.intellij.psi;

public interface PsiImportStatement extends PsiElement {
    /** The imported name; for an on-demand import the package ("a.b" for "import a.b.*;"). */
    String getQualifiedName();
}
