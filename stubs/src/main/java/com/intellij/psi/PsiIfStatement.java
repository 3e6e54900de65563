// Stand-in for the IntelliJ Platform API: an if statement.
package com.intellij.psi;

public interface PsiIfStatement extends PsiStatement {
    PsiStatement getElseBranch();
}
