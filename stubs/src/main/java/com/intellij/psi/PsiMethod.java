// Stand-in for the IntelliJ Platform API: a Java method.
package com.intellij.psi;

import com.intellij.pom.PomNamedTarget;

public interface PsiMethod extends PsiTypeParameterListOwner, PsiNamedElement, PomNamedTarget {
    @Override
    String getName();

    default PsiCodeBlock getBody() {
        return null;
    }

    default PsiParameterList getParameterList() {
        return null;
    }

    default PsiType getReturnType() {
        return null;
    }
}
