// Stand-in for the IntelliJ Platform API: a while loop.
package com.intellij.psi;

public interface PsiWhileStatement extends PsiStatement {
}
