// Stand-in for the IntelliJ Platform API: a statement.
package com.intellij.psi;

public interface PsiStatement extends PsiElement {
}
