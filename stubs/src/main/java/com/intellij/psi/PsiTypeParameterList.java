// Stand-in for the IntelliJ Platform API: a list of type parameters.
package com.intellij.psi;

public interface PsiTypeParameterList extends PsiElement {
    default PsiTypeParameter[] getTypeParameters() {
        return new PsiTypeParameter[0];
    }
}
