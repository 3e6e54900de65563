// Stand-in for the IntelliJ Platform API: white space between tokens.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
