// Stand-in for the IntelliJ Platform API: a new expression.
package com.intellij.psi;

public interface PsiNewExpression extends PsiExpression {
}
