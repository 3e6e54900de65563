// Stand-in for the IntelliJ Platform API: the arguments of a call.
package com.intellij.psi;

public interface PsiExpressionList extends PsiElement {
    default PsiExpression[] getExpressions() {
        return new PsiExpression[0];
    }
}
