// Stand-in for the IntelliJ Platform API: an expression statement.
package com.intellij.psi;

public interface PsiExpressionStatement extends PsiStatement {
}
