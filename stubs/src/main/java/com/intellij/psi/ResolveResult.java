// Stand-in for the IntelliJ Platform API: one result of resolving a reference.
package com.intellij.psi;

public interface ResolveResult {
    PsiElement getElement();
}
