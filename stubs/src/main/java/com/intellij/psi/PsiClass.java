// Stand-in for the IntelliJ Platform API: a Java class.
package com.intellij.psi;

import com.intellij.pom.PomNamedTarget;

public interface PsiClass extends PsiTypeParameterListOwner, PsiQualifiedNamedElement, PomNamedTarget {
    PsiClass[] EMPTY_ARRAY = new PsiClass[0];

    @Override
    String getName();

    default boolean isInterface() {
        // Always false in this stub; the platform reports whether the class is an interface.
        return false;
    }
}
