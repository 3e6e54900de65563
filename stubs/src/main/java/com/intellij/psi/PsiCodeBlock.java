// Stand-in for the IntelliJ Platform API: a { } block of statements.
package com.intellij.psi;

public interface PsiCodeBlock extends PsiElement {
}
