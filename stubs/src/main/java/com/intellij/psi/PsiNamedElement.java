// Stand-in for the IntelliJ Platform API: a PSI element with a name.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
    String getName();
}
