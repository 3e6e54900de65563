// Stand-in for the IntelliJ Platform API: a declaration statement.
package com.intellij.psi;

public interface PsiDeclarationStatement extends PsiStatement {
}
