// Stand-in for the IntelliJ Platform API: a variable, field or parameter.
package com.intellij.psi;

import com.intellij.pom.PomNamedTarget;

public interface PsiVariable extends PsiModifierListOwner, PsiNamedElement, PomNamedTarget {
    @Override
    String getName();

    PsiType getType();
}
