// Stand-in for the IntelliJ Platform API: the parameters of a method.
package com.intellij.psi;

public interface PsiParameterList extends PsiElement {
    default PsiParameter[] getParameters() {
        return new PsiParameter[0];
    }
}
