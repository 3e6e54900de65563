// Stand-in for the IntelliJ Platform API: an element of a try-with-resources list.
package com.intellij.psi;

public interface PsiResourceListElement extends PsiElement {
    PsiType getType();
}
