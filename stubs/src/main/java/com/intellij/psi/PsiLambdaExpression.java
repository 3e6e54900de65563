// Stand-in for the IntelliJ Platform API: a lambda expression.
package com.intellij.psi;

public interface PsiLambdaExpression extends PsiExpression {
}
