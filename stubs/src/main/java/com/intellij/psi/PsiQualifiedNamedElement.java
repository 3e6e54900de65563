// Stand-in for the IntelliJ Platform API: a named element with a qualified name.
package com.intellij.psi;

public interface PsiQualifiedNamedElement extends PsiNamedElement {
    default String getQualifiedName() {
        return null;
    }
}
