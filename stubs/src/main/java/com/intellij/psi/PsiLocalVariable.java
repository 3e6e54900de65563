// Stand-in for the IntelliJ Platform API: a local variable.
package com.intellij.psi;

public interface PsiLocalVariable extends PsiVariable {
}
