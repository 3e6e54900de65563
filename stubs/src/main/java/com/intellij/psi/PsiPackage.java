// Stand-in for the IntelliJ Platform API: a Java package.
package com.intellij.psi;

public interface PsiPackage extends PsiModifierListOwner, PsiQualifiedNamedElement {
    PsiClass[] getClasses();
}
