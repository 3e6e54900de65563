// Stand-in for the IntelliJ Platform API: an anonymous class.
package com.intellij.psi;

public interface PsiAnonymousClass extends PsiClass {
}
