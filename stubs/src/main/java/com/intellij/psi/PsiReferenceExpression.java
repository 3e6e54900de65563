// Stand-in for the IntelliJ Platform API: a name used as an expression.
package com.intellij.psi;

public interface PsiReferenceExpression extends PsiExpression, PsiJavaCodeReferenceElement {
}
