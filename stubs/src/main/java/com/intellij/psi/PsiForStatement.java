// Stand-in for the IntelliJ Platform API: a for loop.
package com.intellij.psi;

public interface PsiForStatement extends PsiStatement {
}
