// Stand-in for the IntelliJ Platform API: a parameter.
package com.intellij.psi;

public interface PsiParameter extends PsiVariable {
    @Override
    PsiType getType();
}
