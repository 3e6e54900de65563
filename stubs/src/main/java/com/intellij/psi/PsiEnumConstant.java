// Stand-in for the IntelliJ Platform API: an enum constant.
package com.intellij.psi;

public interface PsiEnumConstant extends PsiField {
}
