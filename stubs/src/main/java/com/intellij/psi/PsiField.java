// Stand-in for the IntelliJ Platform API: a field.
package com.intellij.psi;

public interface PsiField extends PsiVariable {
    @Override
    PsiType getType();
}
