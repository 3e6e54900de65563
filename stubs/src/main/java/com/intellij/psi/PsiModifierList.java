// Stand-in for the IntelliJ Platform API: the modifiers of a declaration.
package com.intellij.psi;

public interface PsiModifierList extends PsiElement {
}
