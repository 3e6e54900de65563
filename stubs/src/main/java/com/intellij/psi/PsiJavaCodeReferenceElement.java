// Stand-in for the IntelliJ Platform API: a Java code reference that is itself an element.
package com.intellij.psi;

public interface PsiJavaCodeReferenceElement extends PsiJavaReference, PsiElement {
}
