// Stand-in for the IntelliJ Platform API: a declaration with type parameters.
package com.intellij.psi;

public interface PsiTypeParameterListOwner extends PsiModifierListOwner {
    default PsiTypeParameterList getTypeParameterList() {
        return null;
    }
}
