// Stand-in for the IntelliJ Platform API: a variable declared in a try-with-resources list.
package com.intellij.psi;

public interface PsiResourceVariable extends PsiLocalVariable, PsiResourceListElement {
    @Override
    PsiType getType();
}
