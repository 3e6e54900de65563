// Stand-in for the IntelliJ Platform API: a type parameter.
package com.intellij.psi;

public interface PsiTypeParameter extends PsiClass {
}
