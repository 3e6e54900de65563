// Stand-in for the IntelliJ Platform API: a Java code reference that can carry annotations.
package com.intellij.psi;

public interface PsiAnnotatedJavaCodeReferenceElement extends PsiJavaCodeReferenceElement {
}
