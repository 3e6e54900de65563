// Stand-in for the IntelliJ Platform API: a catch clause of a try statement.
package com.intellij.psi;

public interface PsiCatchSection extends PsiElement {
    PsiParameter getParameter();

    PsiCodeBlock getCatchBlock();
}
