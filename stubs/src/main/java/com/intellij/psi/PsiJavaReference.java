// Stand-in for the IntelliJ Platform API: a reference in Java code.
package com.intellij.psi;

public interface PsiJavaReference extends PsiReference {
}
