// Stand-in for the IntelliJ Platform API: a do-while loop.
package com.intellij.psi;

public interface PsiDoWhileStatement extends PsiStatement {
}
