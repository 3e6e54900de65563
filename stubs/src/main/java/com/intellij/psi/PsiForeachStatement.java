// Stand-in for the IntelliJ Platform API: a for-each loop.
package com.intellij.psi;

public interface PsiForeachStatement extends PsiStatement {
}
