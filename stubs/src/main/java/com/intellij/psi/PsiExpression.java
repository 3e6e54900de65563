// Stand-in for the IntelliJ Platform API: an expression.
package com.intellij.psi;

public interface PsiExpression extends PsiElement {
    default PsiType getType() {
        return null;
    }
}
