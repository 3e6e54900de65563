// Stand-in for the IntelliJ Platform API: a declaration with modifiers.
package com.intellij.psi;

public interface PsiModifierListOwner extends PsiElement {
    default PsiModifierList getModifierList() {
        return null;
    }
}
