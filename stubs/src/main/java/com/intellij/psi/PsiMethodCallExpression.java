// Stand-in for the IntelliJ Platform API: a method call.
package com.intellij.psi;

public interface PsiMethodCallExpression extends PsiExpression {
}
